package com.selbezo.Utilidades;

import java.util.Hashtable;

/**
 * Colección de elementos por clave; las claves Integer dan la posición.
 */
public class Lista {

    private Hashtable hash = new Hashtable();

    public Hashtable getHash() {
        return hash;
    }

    public void añadirElemento(Object clave, Object valor) {
        hash.put(clave, valor);
    }

    public int countElements() {
        return hash.size();
    }

    /**
     * Same as countElements.
     */
    public int count() {
        return countElements();
    }

    /**
     * Finds only entries stored under an Integer key. Entries under other key types are never
     * reached by position.
     */
    public Object get(int posicion) {
        return hash.get(Integer.valueOf(posicion));
    }

}
