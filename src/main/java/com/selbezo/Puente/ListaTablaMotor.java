/*
 * Typed lookups over a Lista holding TablaMotor nodes, stored under either an Integer position or
 * a String name.
 */
package com.selbezo.Puente;

import com.selbezo.Utilidades.Lista;

import java.util.Iterator;

public class ListaTablaMotor extends Lista {

    /**
     * Searches depth-first: it compares each entry's name case-insensitively and, on a mismatch,
     * searches that entry's own subtree through TablaMotor.getTablaMotor, which calls back here;
     * the first hit in key iteration order wins.
     */
    public TablaMotor getTablaMotor(String KeyBusqueda) {
        try {
            TablaMotor nodo=null;
            Iterator It = getHash().keySet().iterator();

            while (It.hasNext()) {
                nodo = (TablaMotor)getHash().get(It.next());
                // A null KeyBusqueda throws, and the catch turns that into null. An entry without
                // related tables is not searched below.
                if (KeyBusqueda.compareToIgnoreCase(nodo.getNombre())==0) {
                    return nodo;
                } else if (nodo.getRelacionadas()!=null) {
                    nodo=nodo.getTablaMotor(KeyBusqueda);
                    if (nodo!=null) {
                        return nodo;
                    }
                }
            }
            return null;
        } catch (Exception Ex) {
            return null;
        }
    }

    /**
     * Matches an exact Integer key only; entries stored under a String name are not found.
     */
    public TablaMotor getTablaMotor(Integer KeyBusqueda) {
        return (TablaMotor)getHash().get(KeyBusqueda);
    }

    public void setTablaMotor(TablaMotor valor,int Clave) {
        añadirElemento(new Integer(Clave), valor);
    }

    public void setTablaMotor(TablaMotor valor,String Clave) {
        añadirElemento(Clave,valor);
    }

}
