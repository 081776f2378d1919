package com.selbezo.Utilidades;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opciones en carpeta/Opciones.xml, una fila por valor: Registro Opcion="IVA" Valor="21".
 */
public class GestorDatosXmldeOpciones extends GestorDatosXml {

    /**
     * The folder is passed on as given; the file read is Opciones.xml inside it.
     */
    public GestorDatosXmldeOpciones(String carpeta) {
        super(carpeta);
    }

    /**
     * Los VALOR de las filas de esa OPCION, en el orden del fichero.
     */
    public ArrayList getOpcion(String nombreOpcion) {
        ArrayList filas = getTablaFiltrada("Opciones", "OPCION", nombreOpcion, true);
        // A null from the filter is passed on as null, not turned into an empty list.
        if (filas == null) {
            return null;
        }
        ArrayList valores = new ArrayList();
        for (int i = 0; i < filas.size(); i++) {
            // A row without VALOR adds a null, so there is still one entry per row.
            valores.add(((HashMap) filas.get(i)).get("VALOR"));
        }
        return valores;
    }

}
