package com.selbezo.OrigenDatos;

import com.selbezo.Configuracion.IGestorConfiguracion;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Origen de datos del puente: tablas de registros con ID (id físico) e IDINF (id físico del
 * registro padre), y sus tablas de estados con el mismo ID. Un registro viaja como un HashMap de
 * nombre de columna en mayúsculas a valor.
 */
public interface IOrigenDatos {

    // Almacenamiento y configuración

    public void constructor(String rutaBaseDeDatos, ArrayList parametros);

    public void setConfigManager(IGestorConfiguracion gestorConfiguracion);

    /**
     * Opens a new connection from the path and credentials given to constructor.
     */
    public boolean abrirAlmacenamiento();

    /**
     * Uses an existing connection instead. It is false when that connection is already closed.
     */
    public boolean abrirAlmacenamiento(Object conexion);

    public boolean cerrarAlmacenamiento();

    // Transacciones

    public boolean beginTrans();

    public boolean commitTrans();

    public boolean rollBack();

    // Registros

    public long recordCount(String tabla, long idInf);

    /**
     * Los ID de las filas con ese IDINF por posición: el elemento i es el id físico de la clave
     * lógica i+1.
     */
    public ArrayList correspondenciaIDLogicoIDFisico(String tabla, long idInf);

    /**
     * Drops the cached position lists. Needed after changes the data source did not make itself.
     */
    public boolean limpiarcorrespondenciaIDLogicoIDFisico();

    /**
     * La fila en esa posición entre las de ese IDINF; -1 es la primera y -2 la última.
     */
    public HashMap obtenerRegistro_FiltroEnPosicion(String tabla, long idInf, long posicion);

    /**
     * La fila con ese ID, con IDINF y con CLAVEACTIVA, su posición.
     */
    public HashMap obtenerRegistro(String tabla, long id);

    /**
     * Rows with that IDINF, in ID order.
     */
    public ArrayList obtenerTabla(String tabla, long idInf);

    public ArrayList obtenerTabla(String tabla, long idInf, String campoOrden, boolean ascendente);

    /**
     * Returns the new ID, or 0 on failure.
     */
    public long añadirRegistro(String tabla, long idInf);

    public boolean borrarRegistro(String tabla, long id);

    public boolean limpiarRegistro(String tabla, long id);

    /**
     * While on, rows are returned with every non-null value as text.
     */
    public void setEsRegistroEstados(boolean esRegistroEstados);

    // Partidas

    public Object obtenerPartida(String partida, String tabla, long id);

    public Integer obtenerPartidaInteger(String partida, String tabla, long id);

    public Double obtenerPartidaDouble(String partida, String tabla, long id);

    public String obtenerPartidaString(String partida, String tabla, long id);

    public Boolean obtenerPartidaBoolean(String partida, String tabla, long id);

    public boolean establecerPartida(String partida, String tabla, long id, Object valor);

    public boolean establecerPartidas(HashMap campos, String tabla, long id, long idInf, boolean esEstados);

    // Sentencias

    public ResultSet ejecutaSQL(String sql);

    public boolean ejecutaAccion(String sql);

    public boolean execute(String sql);

    // Opciones

    public boolean getcacheOrigenDatosHabilitada();

    public void setcacheOrigenDatosHabilitada(boolean habilitada);

    public boolean getTablaIdInfCacheHabilitada();

    public void setTablaIdInfCacheHabilitada(boolean habilitada);

    /**
     * True when the database deletes child rows itself. Otherwise borrarRegistro deletes them.
     */
    public boolean getOdTieneReglasDeIntegridad();

    public void setOdTieneReglasDeIntegridad(boolean valor);

}
