package com.selbezo.Utilidades;

/**
 * Mensajes de error y de aviso, una línea cada uno en la salida de errores.
 */
public class GestorLog {

    public static void mostrarERROR(String mensaje) {
        // Callers' logs are matched by this prefix at the start of the line.
        System.err.println("ERROR: " + mensaje);
    }

    public static void mostrarWARNING(String mensaje) {
        System.err.println("WARNING: " + mensaje);
    }

}
