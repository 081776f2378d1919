package com.selbezo.Configuracion;

/**
 * Una tabla de Tablas.xml: su nombre, el de su tabla de estados y su nivel en el árbol.
 */
public class RegTabla {

    private String idTabla;
    /**
     * When it equals idTabla, the table holds its own states. esTablaEstados and borrarRegistro
     * both treat that case apart.
     */
    private String tablaEstados;
    /**
     * 0 when Tablas.xml gives no NIVEL.
     */
    private int nivel;

    public RegTabla(String idTabla, String tablaEstados, int nivel) {
        this.idTabla = idTabla;
        this.tablaEstados = tablaEstados;
        this.nivel = nivel;
    }

    public String getIdTabla() {
        return idTabla;
    }

    public String getTablaEstados() {
        return tablaEstados;
    }

    public int getNivel() {
        return nivel;
    }

}
