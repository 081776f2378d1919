/*
 * Finds a TablaMotor node by name, case-insensitively, in the tree formed by each node's related
 * list. It returns either the node itself or the slash-joined path of names that leads to it.
 * buscarNodo keeps the last node it found in a field, so a repeated lookup for the same name
 * returns at once without walking the tree. Any failure during the walk yields null or an empty
 * string rather than an exception.
 */
package com.selbezo.Puente;

public class BusquedaNodos {

    private TablaMotor cacheNodo=null;

    public BusquedaNodos() {
        cacheNodo=null;
    }

    /**
     * Walks the children depth-first by Integer index, storing each child's result in cacheNodo,
     * so a child's miss sets it to null. A non-matching node with no related list fails in the
     * catch, which gives null.
     */
    public TablaMotor buscarNodo(String nombre, TablaMotor nodo) {
        try {
            if (cacheNodo!=null) {
                if (cacheNodo.getNombre().compareToIgnoreCase(nombre)==0) {
                    return cacheNodo;
                }
            }
            if (nodo!=null) {
                if (nodo.getNombre().compareToIgnoreCase(nombre)==0) {
                    cacheNodo=nodo;
                    return cacheNodo;
                } else {
                    ListaTablaMotor Relacionadas=nodo.getRelacionadas();
                    for (int i=0;i<Relacionadas.count();i++) {
                        Integer miInt = new Integer(i);
                        cacheNodo=Relacionadas.getTablaMotor(miInt);
                        if (cacheNodo!=null) {
                            cacheNodo=buscarNodo(nombre,cacheNodo);
                            if (cacheNodo!=null) {
                                return cacheNodo;
                            }
                        }
                    }
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example: root A, child B, grandchild C, searching "c" yields "c", then "B/c", then "A/B/c";
     * the last segment is the argument as given, not the node's own name.
     */
    public String buscarPathNodo(String nombre, TablaMotor nodo) {
        String res="";
        try {
            if (nodo.getNombre().compareToIgnoreCase(nombre)==0) {
                return nombre;
            } else {
                res=nodo.getNombre();
                ListaTablaMotor Relacionadas=nodo.getRelacionadas();
                for (int i=0;i<Relacionadas.count();i++) {
                    TablaMotor Taux=(TablaMotor)Relacionadas.getTablaMotor(new Integer(i));
                    if (Taux!=null) {
                        String Devuelto=buscarPathNodo(nombre,Taux);
                        if (Devuelto!="") {
                            return res + "/" + Devuelto;
                        }
                    }
                }
                return "";
            }
        } catch( Exception Ex ){ return "";}
    }

}
