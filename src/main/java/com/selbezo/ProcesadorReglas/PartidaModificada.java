/*
 * Records one partida's change as a mutable holder. Each constructor fills either the value pair
 * or the state pair, leaving the other at null or 0, and the setters can complete or change either
 * pair later.
 */
package com.selbezo.ProcesadorReglas;

/**
 * Lo que una ejecución de reglas cambió en una partida: su valor y su estado, antes y después.
 */
public class PartidaModificada {

    /**
     * Set only by the constructors, as there is no setter.
     */
    private String nombre;
    private Object valorAnterior;
    private Object valorPosterior;
    /**
     * Stays 0 when the object is built from values, so 0 cannot be told apart from an unset state.
     */
    private int estadoAnterior;
    private int estadoPosterior;

    public PartidaModificada(String nombre, Object valorAnterior, Object valorPosterior) {
        this.nombre = nombre;
        this.valorAnterior = valorAnterior;
        this.valorPosterior = valorPosterior;
    }

    public PartidaModificada(String nombre, int estadoAnterior, int estadoPosterior) {
        this.nombre = nombre;
        this.estadoAnterior = estadoAnterior;
        this.estadoPosterior = estadoPosterior;
    }

    public String getNombre() {
        return nombre;
    }

    public Object getValorAnterior() {
        return valorAnterior;
    }

    public void setValorAnterior(Object valorAnterior) {
        this.valorAnterior = valorAnterior;
    }

    public Object getValorPosterior() {
        return valorPosterior;
    }

    public void setValorPosterior(Object valorPosterior) {
        this.valorPosterior = valorPosterior;
    }

    public int getEstadoAnterior() {
        return estadoAnterior;
    }

    public void setEstadoAnterior(int estadoAnterior) {
        this.estadoAnterior = estadoAnterior;
    }

    public int getEstadoPosterior() {
        return estadoPosterior;
    }

    public void setEstadoPosterior(int estadoPosterior) {
        this.estadoPosterior = estadoPosterior;
    }

}
