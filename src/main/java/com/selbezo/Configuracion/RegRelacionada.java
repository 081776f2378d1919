package com.selbezo.Configuracion;

import java.util.ArrayList;

/**
 * Las tablas hijas de una tabla en Relacionadas.xml, en el orden del fichero.
 */
public class RegRelacionada {

    private ArrayList tablaRelacionada = new ArrayList();

    /**
     * Returns the list itself; GestorConfiguracionXml fills it through this getter.
     */
    public ArrayList getTablaRelacionada() {
        return tablaRelacionada;
    }

}
