package com.selbezo.Configuracion;

import java.util.ArrayList;

/**
 * La configuración del modelo de datos: tablas, tablas relacionadas y partidas. Los nombres se
 * buscan sin distinguir mayúsculas; un nombre desconocido da null.
 */
public interface IGestorConfiguracion {

    public RegEntrada getEntrada(String nombrePartida);

    /**
     * Entry names in Entradas.xml order, as written.
     */
    public ArrayList getCamposDeTabla(String nombreTabla);

    public RegTabla getTabla(String nombreTabla);

    public RegTabla getTablaNivel(int nivel);

    public RegRelacionada getRelacionada(String nombreTabla);

    /**
     * Recorrido de la colección TABLAS: su primer RegTabla, luego cada siguiente, luego null.
     */
    public Object getPrimerElemento(String coleccion);

    /**
     * Each call advances the single walk. After the last RegTabla it keeps returning null.
     */
    public Object getSiguienteElemento();

}
