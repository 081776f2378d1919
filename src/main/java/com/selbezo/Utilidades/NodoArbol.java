package com.selbezo.Utilidades;

import java.util.ArrayList;

/**
 * Nodo de un árbol de nombres: el árbol de tablas que entrega el puente de datos.
 */
public class NodoArbol {

    private String nombre;
    private ArrayList hijos = new ArrayList();

    public NodoArbol(String nombre) {
        this.nombre = nombre;
    }

    public void appendHijo(NodoArbol hijo) {
        hijos.add(hijo);
    }

    public String getNombre() {
        return nombre;
    }

    public ArrayList getHijos() {
        // Returns the list itself, so changes made through it change this node's children.
        return hijos;
    }

}
