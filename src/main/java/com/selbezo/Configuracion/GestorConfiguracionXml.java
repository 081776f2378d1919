/*
 * Loads the data-model configuration from three XML files in one folder, all in the constructor,
 * and then answers lookups from in-memory maps. Each file's elements are read as attribute maps
 * through leer, then converted with texto and entero. They are stored under upper-cased names, so
 * buscar finds them in any case. Tables are also kept in file order in a list, which backs both
 * the level search and the single shared cursor used by getPrimerElemento and
 * getSiguienteElemento.
 */
package com.selbezo.Configuracion;

import com.selbezo.Utilidades.GestorDatosXml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lee de la carpeta de configuración Tablas.xml, Relacionadas.xml y Entradas.xml.
 */
public class GestorConfiguracionXml implements IGestorConfiguracion {

    /**
     * Tables in Tablas.xml order; getTablaNivel and the traversal walk this list.
     */
    private ArrayList tablas = new ArrayList();
    /**
     * Same RegTabla objects as tablas, keyed by upper-cased IDTABLA; a repeated name keeps the
     * last one read while the list keeps both.
     */
    private HashMap tablasPorNombre = new HashMap();
    private HashMap relacionadas = new HashMap();
    /**
     * A repeated partida NOMBRE overwrites the earlier RegEntrada here.
     */
    private HashMap entradas = new HashMap();
    /**
     * Partida names are stored as written, in Entradas.xml order, so a repeated name appears twice
     * in the list even though entradas keeps only one.
     */
    private HashMap camposDeTabla = new HashMap();
    /**
     * One cursor for every caller: getPrimerElemento resets it, so an interleaved walk moves
     * another walk's position.
     */
    private int posicionRecorrido = 0;

    public GestorConfiguracionXml(String carpeta) {
        // A missing or unreadable file gives an empty list, leaving that part of the configuration
        // empty; NIVEL defaults to 0 when absent or blank.
        ArrayList filas = leer(carpeta, "Tablas.xml", "Tabla");
        for (int i = 0; i < filas.size(); i++) {
            HashMap fila = (HashMap) filas.get(i);
            RegTabla tabla = new RegTabla(texto(fila, "IDTABLA"), texto(fila, "TABLAESTADOS"), entero(fila, "NIVEL", 0));
            tablas.add(tabla);
            tablasPorNombre.put(tabla.getIdTabla().toUpperCase(), tabla);
        }

        filas = leer(carpeta, "Relacionadas.xml", "Relacionada");
        for (int i = 0; i < filas.size(); i++) {
            HashMap fila = (HashMap) filas.get(i);
            String padre = texto(fila, "IDTABLA").toUpperCase();
            if (!relacionadas.containsKey(padre)) {
                relacionadas.put(padre, new RegRelacionada());
            }
            ((RegRelacionada) relacionadas.get(padre)).getTablaRelacionada().add(texto(fila, "TABLARELACIONADA"));
        }

        filas = leer(carpeta, "Entradas.xml", "Entrada");
        for (int i = 0; i < filas.size(); i++) {
            HashMap fila = (HashMap) filas.get(i);
            String nombre = texto(fila, "NOMBRE");
            String tabla = texto(fila, "IDTABLA");
            // ESTADOINICIAL defaults to 255 and NUMDECIMALES to 0 when absent or blank;
            // non-numeric text throws NumberFormatException out of the constructor.
            entradas.put(nombre.toUpperCase(), new RegEntrada(tabla, texto(fila, "TIPODATO"), texto(fila, "VALORINICIAL"),
                    entero(fila, "ESTADOINICIAL", 255), entero(fila, "NUMDECIMALES", 0)));
            if (!camposDeTabla.containsKey(tabla.toUpperCase())) {
                camposDeTabla.put(tabla.toUpperCase(), new ArrayList());
            }
            ((ArrayList) camposDeTabla.get(tabla.toUpperCase())).add(nombre);
        }
    }

    /**
     * leerElementos returns null when the file cannot be read, and the empty list lets the
     * constructor loops run without null checks.
     */
    private static ArrayList leer(String carpeta, String fichero, String etiqueta) {
        ArrayList filas = GestorDatosXml.leerElementos(new File(carpeta, fichero), etiqueta);
        return filas == null ? new ArrayList() : filas;
    }

    private static String texto(HashMap fila, String atributo) {
        Object valor = fila.get(atributo);
        return valor == null ? "" : valor.toString();
    }

    /**
     * Trims before parsing, so " 7 " gives 7.
     */
    private static int entero(HashMap fila, String atributo, int defecto) {
        String valor = texto(fila, atributo).trim();
        return valor.length() == 0 ? defecto : Integer.parseInt(valor);
    }

    private static Object buscar(HashMap mapa, String nombre) {
        return nombre == null ? null : mapa.get(nombre.toUpperCase());
    }

    public RegEntrada getEntrada(String nombrePartida) {
        return (RegEntrada) buscar(entradas, nombrePartida);
    }

    public ArrayList getCamposDeTabla(String nombreTabla) {
        return (ArrayList) buscar(camposDeTabla, nombreTabla);
    }

    public RegTabla getTabla(String nombreTabla) {
        return (RegTabla) buscar(tablasPorNombre, nombreTabla);
    }

    /**
     * Returns the first match in file order, or null; e.g. levels 0, 1, 1 and nivel 1 give the
     * second table.
     */
    public RegTabla getTablaNivel(int nivel) {
        for (int i = 0; i < tablas.size(); i++) {
            if (((RegTabla) tablas.get(i)).getNivel() == nivel) {
                return (RegTabla) tablas.get(i);
            }
        }
        return null;
    }

    public RegRelacionada getRelacionada(String nombreTabla) {
        return (RegRelacionada) buscar(relacionadas, nombreTabla);
    }

    /**
     * Only TABLAS, in any case, starts a walk; any other name returns null and leaves the cursor
     * where it was.
     */
    public Object getPrimerElemento(String coleccion) {
        if (!"TABLAS".equalsIgnoreCase(coleccion)) {
            return null;
        }
        posicionRecorrido = 0;
        return getSiguienteElemento();
    }

    /**
     * Returns the table at the cursor and advances it; past the end it keeps returning null
     * without moving.
     */
    public Object getSiguienteElemento() {
        if (posicionRecorrido >= tablas.size()) {
            return null;
        }
        return tablas.get(posicionRecorrido++);
    }

}
