package com.selbezo.Configuracion;

/**
 * Una partida de Entradas.xml: su tabla, su tipo de dato, su valor y estado iniciales y sus
 * decimales.
 */
public class RegEntrada {

    /**
     * As written in Entradas.xml, not upper-cased.
     */
    private String idTabla;
    private String tipoDato;
    private String valorInicial;
    /**
     * 255 when Entradas.xml gives no ESTADOINICIAL.
     */
    private int estadoInicial;
    /**
     * 0 when Entradas.xml gives no NUMDECIMALES.
     */
    private int numDecimales;

    public RegEntrada(String idTabla, String tipoDato, String valorInicial, int estadoInicial, int numDecimales) {
        this.idTabla = idTabla;
        this.tipoDato = tipoDato;
        this.valorInicial = valorInicial;
        this.estadoInicial = estadoInicial;
        this.numDecimales = numDecimales;
    }

    public String getIdTabla() {
        return idTabla;
    }

    public String getTipoDato() {
        return tipoDato;
    }

    public String getValorInicial() {
        return valorInicial;
    }

    public int getEstadoInicial() {
        return estadoInicial;
    }

    public int getNumDecimales() {
        return numDecimales;
    }

}
