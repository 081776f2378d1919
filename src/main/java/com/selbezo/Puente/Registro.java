/*
 * Row of column values stored in a Lista; columns are read and written by name, or read by an
 * Integer key.
 */
package com.selbezo.Puente;

import com.selbezo.Utilidades.Lista;

import java.util.Enumeration;

public class Registro extends Lista {

        public Registro() {
    }

    /**
     * Package-private; seeds the row with one entry.
     */
    Registro(Object key, Object Valor) {
            añadirElemento(key, Valor);
    }

    public void añadirColumnaRegistro(String nombreColumna,Object valor) {
        añadirElemento(nombreColumna,valor);
    }

    public int count() {
        return countElements();
    }

    public Object getValor(String nombreColumna) {
        return getHash().get(nombreColumna);
    }

    public Object getValor(int nombreColumna) {
            // El índice se busca como clave Integer
            return getHash().get(new Integer(nombreColumna));
    }

    /**
     * Calls put on getHash(), so any value already stored under that name is replaced.
     */
    public void setValor(String nombreColumna, Object valor) {
        getHash().put(nombreColumna, valor);
    }

    public Enumeration getClaves() {
        return getHash().keys();
    }

}
