/*
 * Declares the operations a data bridge offers: reading and setting partidas by name, each with a
 * value and a state; navigating and editing table records by key; transaction control; and
 * opening, querying and closing a data source. TablaMotor holds a reference of this type and, when
 * refreshing its child nodes, calls moveFirst and obtenerRegistroInterno on it. None of the
 * methods declares a checked exception.
 */
package com.selbezo.Puente;

import com.selbezo.Configuracion.RegEntrada;
import com.selbezo.OrigenDatos.IOrigenDatos;
import com.selbezo.Utilidades.NodoArbol;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public interface IPuenteOperacionesConDatos {

    // Métodos de obtención de información y levantamiento de variables

    public boolean establecerPartida(String nombrePartida, Object nuevoValor);

    /**
     * The overloads differ in whether a state is set along with the value and whether the table
     * node is given explicitly.
     */
    public boolean establecerPartida(TablaMotor tablaMotor, String nombrePartida, Object nuevoValor, Object nuevoEstado);

    public boolean establecerPartida(String nombrePartida, Object nuevoValor, Object nuevoEstado);

    public Object obtenerDatoPartida(String nombrePartida);

    public int obtenerDatoEstadoPartida(String nombrePartida);

    public int obtenerEstadoPartida(String nombrePartida);

    public Object obtenerPartida(String nombrePartida);

    /**
     * TablaMotor reads the "ID" entry of the returned map and parses it as a long to get its
     * physical key.
     */
    public HashMap obtenerRegistroInterno(String nombreTabla);

    public HashMap obtenerRegistroDatosTablaMotor(String nombreTabla);

    public HashMap obtenerRegistroDatosTablaMotor(String nombreTabla, long idReg);

    public HashMap obtenerRegistroEstadosTablaMotor(String nombreTabla);

    public HashMap obtenerRegistroEstadosTablaMotor(String nombreTabla, long idReg);

    public ArrayList obtenerTabla(String nombreTabla);

    // Métodos de manejo de registros/tablas

    public long obtenerClaveActiva(String nombreTabla);

    public long obtenerClavePadre(String nombreTabla);

    public long move(String nombreTabla, long clave);

    public long recordCount(String nombreTabla);

    /**
     * TablaMotor stores the long returned here as a child node's active key.
     */
    public long moveFirst(String nombreTabla);

    public long moveNext(String nombreTabla);

    public long moveLast(String nombreTabla);

    public long movePrevious(String nombreTabla);

    /**
     * añadirRegistro returns a long in both overloads, while borrarRegistro returns a long without
     * a key and a boolean when a key is given.
     */
    public long añadirRegistro(String nombreTabla);

    public long añadirRegistro(String nombreTabla, long clave);

    public long borrarRegistro(String nombreTabla);

    public boolean borrarRegistro(String nombreTabla, long clave);

    public boolean borrarRegistros(String nombreTabla);

    public long limpiarBD();

    public void setEstamosEjecutandoReglasDelMotor(boolean f);

    public void setMapaPartidasAfectadasEnUnaEjecucion(HashMap mapaPartidasAfectadas);

    public boolean actualizarRs(String nombreTabla);

    /**
     * Takes an int state and a flag for ignoring the previous state, whereas establecerEstado
     * further down takes only a boolean.
     */
    public boolean establecerEstadoPartida(String nombrePartida, int nuevoEstado, boolean ignorarEstadoAnterior);

    public RegEntrada getMetaDatoPartida(String nombre);

    // Métodos de control

    public boolean beginTrans();

    public boolean rollBack();

    public boolean commitTrans();

    // Métodos de adaptación origen de datos

    public void inicializar();

    public boolean abrirConexionOrigenDatos();

    public boolean abrirConexionOrigenDatos(Object objParam);

    public boolean cerrarConexionOrigenDatos();

    public NodoArbol getArbolDatos();

    /**
     * Returns a JDBC ResultSet for the given statement text.
     */
    public ResultSet ejecutaSQL(String select);

    public boolean cacheResetLista();

    public boolean cacheAddPartida(TablaMotor tablaMotor, String nombre, boolean ignorarReg, Object valorActivado,
                                   Object valorDesctivado);

    public long getPosicion(String nombreTabla);

    public String getRegistroFicherosAuxiliares(String nombreFichero, String clave);

    public ArrayList getTablaFicherosAuxiliares(String nombreFichero);

    public ArrayList getTablaFiltradaFicherosAuxiliares(String nombreFichero, String campo, String valor);

    public IOrigenDatos getOrigenDatos();

    public TablaMotor obtenerNodoPartida(String nombrePartida);

    public boolean flush(String nombreTabla);

    public void setflushCacheExcept(ArrayList listaTabla);

    public boolean commitDataBase();

    public boolean rollbackDataBase();

    public TablaMotor obtenerNodoTabla(String nombreTabla);

    public long obtenerIdUnicoTabla(String nombreTabla);

    public boolean moveIdFisico(long id, String nombreTabla);

    public boolean execute(String cadenaEjecucion);

    public TablaMotor getNodoPrincipal();

    public void setNodoPrincipal(TablaMotor nodoPrincipal);

    public boolean establecerEstado(String nombre, boolean nuevoValor);

    public void setIgnorarRegistrosDeEstados(boolean ignorar);

    public boolean getIgnorarRegistrosDeEstados();

    public void setTablaIdInfCacheHabilitada(boolean flag);

    public boolean getTablaIdInfCacheHabilitada();

    public boolean getBorradoEstatico();

    public void setBorradoEstatico(boolean flag);

    /**
     * TablaMotor prints its claveActiva as the logical id and its claveAccesoADatos as the
     * physical id; this method takes a table name and a logical id and returns an ArrayList.
     */
    public ArrayList correspondenciaIDLogicoIDFisico(String nombreTabla, long idLogico);

    public boolean limpiarcorrespondenciaIDLogicoIDFisico();

    public boolean getOdTieneReglasDeIntegridad();

    public void setOdTieneReglasDeIntegridad(boolean valor);

    /**
     * These are overloads of the two auxiliary-file methods above, adding a ponerOcultos flag.
     */
    public ArrayList getTablaFicherosAuxiliares(String nombreFichero, boolean ponerOcultos);

    public ArrayList getTablaFiltradaFicherosAuxiliares(String nombreFichero, String campo, String valor,
                                                        boolean ponerOcultos);

    public ArrayList obtenerOpcion(String nombreOpcion);
}
