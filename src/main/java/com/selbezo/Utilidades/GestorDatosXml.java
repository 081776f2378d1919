package com.selbezo.Utilidades;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Ficheros auxiliares: la tabla T es el fichero carpeta/T.xml, un elemento Registro por fila y sus
 * atributos los campos. Una fila es un HashMap de nombre de atributo en mayúsculas a valor.
 */
public class GestorDatosXml {

    protected String carpeta;

    public GestorDatosXml(String carpeta) {
        this.carpeta = carpeta;
    }

    /**
     * Los elementos con esa etiqueta del fichero, en su orden, cada uno como un HashMap de sus
     * atributos con el nombre en mayúsculas; null cuando no se puede leer.
     */
    public static ArrayList leerElementos(File fichero, String etiqueta) {
        try {
            // Matches elements at any depth, in document order.
            NodeList nodos = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fichero).getElementsByTagName(etiqueta);
            ArrayList filas = new ArrayList();
            for (int i = 0; i < nodos.getLength(); i++) {
                NamedNodeMap atributos = ((Element) nodos.item(i)).getAttributes();
                HashMap fila = new HashMap();
                for (int j = 0; j < atributos.getLength(); j++) {
                    // Attribute names are upper-cased; values are kept as written.
                    fila.put(atributos.item(j).getNodeName().toUpperCase(), atributos.item(j).getNodeValue());
                }
                filas.add(fila);
            }
            return filas;
        } catch (Exception Ex) {
            GestorLog.mostrarERROR("No se puede leer el fichero " + fichero.getPath() + ": " + Ex.toString());
            // Null rather than an empty list, so callers can tell an unreadable file from an empty
            // one.
            return null;
        }
    }

    public ArrayList getTabla(String tabla, boolean ponerOcultos) {
        ArrayList filas = leerElementos(new File(carpeta, tabla + ".xml"), "Registro");
        if (filas == null || ponerOcultos) {
            return filas;
        }
        ArrayList visibles = new ArrayList();
        for (int i = 0; i < filas.size(); i++) {
            // Only OCULTO equal to "true", in any case, hides a row. A row without OCULTO is
            // shown.
            if (!"true".equalsIgnoreCase((String) ((HashMap) filas.get(i)).get("OCULTO"))) {
                visibles.add(filas.get(i));
            }
        }
        return visibles;
    }

    public ArrayList getTabla(String tabla) {
        // The short form includes hidden rows.
        return getTabla(tabla, true);
    }

    public ArrayList getTablaFiltrada(String tabla, String campo, String valor, boolean ponerOcultos) {
        ArrayList filas = getTabla(tabla, ponerOcultos);
        if (filas == null) {
            return null;
        }
        ArrayList filtradas = new ArrayList();
        for (int i = 0; i < filas.size(); i++) {
            // An exact text match; valor must not be null.
            if (valor.equals(((HashMap) filas.get(i)).get(campo.toUpperCase()))) {
                filtradas.add(filas.get(i));
            }
        }
        return filtradas;
    }

    /**
     * La DESCRIPCION de la fila cuya CLAVE es clave; "" cuando no hay ninguna.
     */
    public String getRegistro(String tabla, String clave) {
        // Hidden rows are searched too. With repeated keys, the first row in file order wins.
        ArrayList filas = getTablaFiltrada(tabla, "CLAVE", clave, true);
        if (filas == null || filas.size() == 0) {
            return "";
        }
        Object descripcion = ((HashMap) filas.get(0)).get("DESCRIPCION");
        return descripcion == null ? "" : descripcion.toString();
    }

}
