/*
 * Implements the data source over a JDBC connection: it opens or adopts a Connection and returns
 * rows as maps of upper-cased column names. Most reads and writes go through consultar and
 * actualizar, which bind values as parameters. Logical positions come from the ordered ID list of
 * a parent's children, and two optional caches hold rows by ID and those ID lists by parent. The
 * configuration manager must be set before obtenerTabla, añadirRegistro, borrarRegistro or
 * limpiarRegistro run, since they read fields, child relations and which tables hold states.
 * Caught failures are logged through mostrarError and turned into null, false or 0.
 */
package com.selbezo.OrigenDatos;

import com.selbezo.Configuracion.IGestorConfiguracion;
import com.selbezo.Configuracion.RegRelacionada;
import com.selbezo.Configuracion.RegTabla;
import com.selbezo.Utilidades.GestorLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Origen de datos por defecto: una base de datos por JDBC. Cada tabla tiene ID (id físico), IDINF
 * (id físico del registro padre, 0 en la tabla raíz) y una columna por partida; la fila de estados
 * de un registro tiene su mismo ID e IDINF. La clave activa de una fila es su posición (desde 1)
 * entre las filas de su tabla con el mismo IDINF, por orden de ID.
 */
public class OrigenDatosBD implements IOrigenDatos {

    private String rutaBaseDeDatos = "";
    private String usuario = "";
    private String contraseña = "";
    /**
     * Must be set by an abrirAlmacenamiento overload before any other call; until then each method
     * that uses it ends in its catch block with a NullPointerException.
     */
    private Connection conexion = null;
    private IGestorConfiguracion gestorConfiguracion = null;

    /**
     * When true, entregar turns every non-null value of a returned row into text.
     */
    private boolean esRegistroEstados = false;
    private boolean cacheOrigenDatosHabilitada = false;
    /**
     * The ID lists it enables are dropped on add, delete, rollback, ejecutaAccion and
     * limpiarcorrespondenciaIDLogicoIDFisico, but commit keeps them.
     */
    private boolean tablaIdInfCacheHabilitada = false;
    /**
     * When false, borrarRegistro deletes child and state rows itself before the parent.
     */
    private boolean odTieneReglasDeIntegridad = false;

    // "TABLA|id" -> fila leída por obtenerRegistro; "TABLA|idInf" -> lista de ids por posición.
    private HashMap cacheRegistros = new HashMap();
    private HashMap cacheTablaIdInf = new HashMap();

    // La fila de estados que se añade toma el ID de la fila de datos añadida justo antes.
    private long ultimoIdAñadido = 0;

    /**
     * parametros must hold the user and then the password as its first two elements; fewer
     * elements throw IndexOutOfBoundsException, which is not caught here.
     */
    public void constructor(String rutaBaseDeDatos, ArrayList parametros) {
        this.rutaBaseDeDatos = rutaBaseDeDatos;
        this.usuario = (String) parametros.get(0);
        this.contraseña = (String) parametros.get(1);
    }

    public void setConfigManager(IGestorConfiguracion gestorConfiguracion) {
        this.gestorConfiguracion = gestorConfiguracion;
    }

    public boolean abrirAlmacenamiento() {
        try {
            conexion = DriverManager.getConnection(rutaBaseDeDatos, usuario, contraseña);
            return true;
        } catch (Exception Ex) {
            mostrarError("abrirAlmacenamiento", Ex);
            return false;
        }
    }

    /**
     * Adopts a connection opened elsewhere and reports whether it is still open; an object that is
     * not a Connection fails the cast and gives false.
     */
    public boolean abrirAlmacenamiento(Object conexion) {
        try {
            this.conexion = (Connection) conexion;
            return !this.conexion.isClosed();
        } catch (Exception Ex) {
            mostrarError("abrirAlmacenamiento", Ex);
            return false;
        }
    }

    public boolean cerrarAlmacenamiento() {
        try {
            conexion.close();
            return true;
        } catch (Exception Ex) {
            mostrarError("cerrarAlmacenamiento", Ex);
            return false;
        }
    }

    /**
     * Turning auto-commit off starts the transaction; terminarTransaccion turns it back on.
     */
    public boolean beginTrans() {
        try {
            conexion.setAutoCommit(false);
            return true;
        } catch (Exception Ex) {
            mostrarError("beginTrans", Ex);
            return false;
        }
    }

    public boolean commitTrans() {
        return terminarTransaccion(true);
    }

    /**
     * Cached ID lists may hold rows that the rollback removes or restores, so they are dropped
     * here in addition to the row cache.
     */
    public boolean rollBack() {
        cacheTablaIdInf.clear();
        return terminarTransaccion(false);
    }

    // Confirma o deshace lo pendiente y vuelve a la confirmación automática.
    private boolean terminarTransaccion(boolean confirmar) {
        try {
            cacheRegistros.clear();
            // With auto-commit already on there is nothing pending, so both commit and rollback
            // report success without touching the connection.
            if (!conexion.getAutoCommit()) {
                if (confirmar) {
                    conexion.commit();
                } else {
                    conexion.rollback();
                }
                conexion.setAutoCommit(true);
            }
            return true;
        } catch (Exception Ex) {
            mostrarError(confirmar ? "commitTrans" : "rollBack", Ex);
            return false;
        }
    }

    /**
     * Counts through the ID list and so shares its cache; a failed query gives 0.
     */
    public long recordCount(String tabla, long idInf) {
        ArrayList ids = correspondenciaIDLogicoIDFisico(tabla, idInf);
        return ids == null ? 0 : ids.size();
    }

    /**
     * Builds the list behind logical keys: rows under IDINF 5 with IDs 12, 30 and 31 give [12, 30,
     * 31], so logical key 2 is ID 30. With the cache on, the stored list itself is returned, so
     * callers must not change it.
     */
    public ArrayList correspondenciaIDLogicoIDFisico(String tabla, long idInf) {
        try {
            String clave = tabla.toUpperCase() + "|" + idInf;
            if (tablaIdInfCacheHabilitada && cacheTablaIdInf.containsKey(clave)) {
                return (ArrayList) cacheTablaIdInf.get(clave);
            }
            ArrayList filas = consultar("SELECT ID FROM " + tabla + " WHERE IDINF = ? ORDER BY ID", idInf);
            ArrayList ids = new ArrayList();
            for (int i = 0; i < filas.size(); i++) {
                // The driver may return ID as any Number subtype; normalising to Long makes
                // indexOf in obtenerRegistro match Long.valueOf(id).
                ids.add(Long.valueOf(((Number) ((HashMap) filas.get(i)).get("ID")).longValue()));
            }
            if (tablaIdInfCacheHabilitada) {
                cacheTablaIdInf.put(clave, ids);
            }
            return ids;
        } catch (Exception Ex) {
            mostrarError("correspondenciaIDLogicoIDFisico", Ex);
            return null;
        }
    }

    public boolean limpiarcorrespondenciaIDLogicoIDFisico() {
        cacheTablaIdInf.clear();
        return true;
    }

    public HashMap obtenerRegistro_FiltroEnPosicion(String tabla, long idInf, long posicion) {
        try {
            // Valid positions are 1 and up, -1 for the first row and -2 for the last; 0 and values
            // below -2 give null.
            if (posicion == 0 || posicion < -2) {
                return null;
            }
            String orden = posicion == -2 ? " DESC" : "";
            // E.g. posicion 3 skips 2 rows in ascending ID order; -1 skips none ascending, and -2
            // skips none descending, taking the highest ID.
            long salto = posicion < 0 ? 0 : posicion - 1;
            ArrayList filas = consultar("SELECT * FROM " + tabla + " WHERE IDINF = ? ORDER BY ID" + orden
                    + " OFFSET ? ROWS FETCH FIRST 1 ROWS ONLY", idInf, salto);
            if (filas.size() == 0) {
                return null;
            }
            HashMap fila = (HashMap) filas.get(0);
            // IDINF is dropped here, unlike obtenerRegistro, which keeps it and adds CLAVEACTIVA.
            fila.remove("IDINF");
            return entregar(fila);
        } catch (Exception Ex) {
            mostrarError("obtenerRegistro_FiltroEnPosicion", Ex);
            return null;
        }
    }

    public HashMap obtenerRegistro(String tabla, long id) {
        try {
            String clave = tabla.toUpperCase() + "|" + id;
            // The cache is consulted only when enabled; a miss or a disabled cache reads the row
            // again.
            HashMap fila = cacheOrigenDatosHabilitada ? (HashMap) cacheRegistros.get(clave) : null;
            if (fila == null) {
                ArrayList filas = consultar("SELECT * FROM " + tabla + " WHERE ID = ?", id);
                if (filas.size() == 0) {
                    return null;
                }
                fila = (HashMap) filas.get(0);
                // CLAVEACTIVA is the 1-based index of the ID among its siblings: ID 30 in [12, 30,
                // 31] gives 2, and an ID absent from the list gives 0.
                ArrayList ids = correspondenciaIDLogicoIDFisico(tabla, ((Number) fila.get("IDINF")).longValue());
                fila.put("CLAVEACTIVA", Long.valueOf(ids.indexOf(Long.valueOf(id)) + 1));
                if (cacheOrigenDatosHabilitada) {
                    cacheRegistros.put(clave, fila);
                }
            }
            // Handing out a copy keeps entregar's text conversion and caller changes out of the
            // cached row.
            return entregar(new HashMap(fila));
        } catch (Exception Ex) {
            mostrarError("obtenerRegistro", Ex);
            return null;
        }
    }

    public ArrayList obtenerTabla(String tabla, long idInf) {
        return obtenerTabla(tabla, idInf, "ID", true);
    }

    /**
     * Las filas con ese IDINF ordenadas por campoOrden, que ha de ser ID o una partida de la tabla.
     */
    public ArrayList obtenerTabla(String tabla, long idInf, String campoOrden, boolean ascendente) {
        try {
            ArrayList campos = gestorConfiguracion.getCamposDeTabla(tabla);
            // campoOrden goes into the SQL text; only ID or a partida listed for this table in
            // Entradas.xml passes, otherwise the SQLException is logged and null returned.
            if (!"ID".equalsIgnoreCase(campoOrden) && (campos == null || !contieneSinMayusculas(campos, campoOrden))) {
                throw new SQLException("El campo " + campoOrden + " no es de la tabla " + tabla);
            }
            // ID as second key gives rows with equal sort values a fixed order.
            ArrayList filas = consultar("SELECT * FROM " + tabla + " WHERE IDINF = ? ORDER BY " + campoOrden
                    + (ascendente ? "" : " DESC") + ", ID", idInf);
            for (int i = 0; i < filas.size(); i++) {
                ((HashMap) filas.get(i)).remove("IDINF");
                entregar((HashMap) filas.get(i));
            }
            return filas;
        } catch (Exception Ex) {
            mostrarError("obtenerTabla", Ex);
            return null;
        }
    }

    /**
     * A new row changes the sibling ID lists, so both caches are dropped before inserting.
     */
    public long añadirRegistro(String tabla, long idInf) {
        cacheRegistros.clear();
        cacheTablaIdInf.clear();
        try {
            // A state row gets no generated ID; it reuses the ID of the last data row added
            // through this instance, so the data row must be added first. Adding a data row and
            // then its state row gives both the same ID, while a state row added first gets 0.
            if (esTablaEstados(tabla)) {
                actualizar("INSERT INTO " + tabla + " (ID, IDINF) VALUES (?, ?)", ultimoIdAñadido, idInf);
                return ultimoIdAñadido;
            }
            // The database generates ID; naming the ID column lets getGeneratedKeys return it, and
            // it is kept for the state row that may follow.
            try (PreparedStatement ps = conexion.prepareStatement("INSERT INTO " + tabla + " (IDINF) VALUES (?)", new String[] {"ID"})) {
                ps.setLong(1, idInf);
                ps.executeUpdate();
                ResultSet claves = ps.getGeneratedKeys();
                claves.next();
                ultimoIdAñadido = claves.getLong(1);
                return ultimoIdAñadido;
            }
        } catch (Exception Ex) {
            mostrarError("añadirRegistro", Ex);
            return 0;
        }
    }

    /**
     * Sin reglas de integridad en la base de datos borra antes, del mismo modo, las filas hijas
     * (Relacionadas.xml) con sus filas de estados, bajando por el árbol.
     */
    public boolean borrarRegistro(String tabla, long id) {
        try {
            // Children are the rows whose IDINF is this ID; each is removed by a recursive call,
            // so its own descendants go first, then its state row with the same ID.
            if (!odTieneReglasDeIntegridad) {
                RegRelacionada relacionada = gestorConfiguracion.getRelacionada(tabla);
                ArrayList hijas = relacionada == null ? new ArrayList() : relacionada.getTablaRelacionada();
                for (int i = 0; i < hijas.size(); i++) {
                    String hija = hijas.get(i).toString();
                    RegTabla regHija = gestorConfiguracion.getTabla(hija);
                    ArrayList ids = correspondenciaIDLogicoIDFisico(hija, id);
                    for (int j = 0; j < ids.size(); j++) {
                        long idHija = ((Long) ids.get(j)).longValue();
                        borrarRegistro(hija, idHija);
                        // A child table missing from Tablas.xml, or one that is its own
                        // TablaEstados, gets no second delete.
                        if (regHija != null && !regHija.getTablaEstados().equalsIgnoreCase(hija)) {
                            borrarRegistro(regHija.getTablaEstados(), idHija);
                        }
                    }
                }
            }
            // True only when a row was removed; an ID that no longer exists gives false.
            return actualizar("DELETE FROM " + tabla + " WHERE ID = ?", id) > 0;
        } catch (Exception Ex) {
            mostrarError("borrarRegistro", Ex);
            return false;
        } finally {
            // Runs on error too, since child rows already deleted have changed the ID lists.
            cacheTablaIdInf.clear();
        }
    }

    /**
     * Sets every partida listed for the table in Entradas.xml to NULL, keeping ID and IDINF:
     * fields A and B give UPDATE T SET A = NULL, B = NULL WHERE ID = ?. A table with no listed
     * fields leaves campos null, and the call logs and returns false.
     */
    public boolean limpiarRegistro(String tabla, long id) {
        try {
            ArrayList campos = gestorConfiguracion.getCamposDeTabla(tabla);
            String sql = "UPDATE " + tabla + " SET ";
            for (int i = 0; i < campos.size(); i++) {
                sql += (i > 0 ? ", " : "") + campos.get(i) + " = NULL";
            }
            return actualizar(sql + " WHERE ID = ?", id) > 0;
        } catch (Exception Ex) {
            mostrarError("limpiarRegistro", Ex);
            return false;
        }
    }

    public void setEsRegistroEstados(boolean esRegistroEstados) {
        this.esRegistroEstados = esRegistroEstados;
    }

    /**
     * Only one column is selected, so the first value of the row map is that partida; no row and a
     * NULL column both give null.
     */
    public Object obtenerPartida(String partida, String tabla, long id) {
        try {
            ArrayList filas = consultar("SELECT " + partida + " FROM " + tabla + " WHERE ID = ?", id);
            return filas.size() == 0 ? null : ((HashMap) filas.get(0)).values().iterator().next();
        } catch (Exception Ex) {
            mostrarError("obtenerPartida", Ex);
            return null;
        }
    }

    /**
     * Numbers are narrowed with intValue, so 2.9 gives 2; other values are trimmed and parsed, and
     * text such as "2.5" throws NumberFormatException, which is not caught here.
     */
    public Integer obtenerPartidaInteger(String partida, String tabla, long id) {
        Object valor = obtenerPartida(partida, tabla, id);
        if (valor instanceof Number) {
            return Integer.valueOf(((Number) valor).intValue());
        }
        return valor == null ? null : Integer.valueOf(valor.toString().trim());
    }

    /**
     * Same conversion to double: text " 3.25 " gives 3.25.
     */
    public Double obtenerPartidaDouble(String partida, String tabla, long id) {
        Object valor = obtenerPartida(partida, tabla, id);
        if (valor instanceof Number) {
            return Double.valueOf(((Number) valor).doubleValue());
        }
        return valor == null ? null : Double.valueOf(valor.toString().trim());
    }

    public String obtenerPartidaString(String partida, String tabla, long id) {
        Object valor = obtenerPartida(partida, tabla, id);
        return valor == null ? null : valor.toString();
    }

    /**
     * Only a Boolean is returned as is; any other value goes through Boolean.valueOf on its
     * trimmed text, so only "true" in any case gives true and a number such as 1 gives false.
     */
    public Boolean obtenerPartidaBoolean(String partida, String tabla, long id) {
        Object valor = obtenerPartida(partida, tabla, id);
        if (valor instanceof Boolean) {
            return (Boolean) valor;
        }
        return valor == null ? null : Boolean.valueOf(valor.toString().trim());
    }

    public boolean establecerPartida(String partida, String tabla, long id, Object valor) {
        try {
            // ID 0, the value añadirRegistro returns on failure, is rejected without touching the
            // database.
            if (id == 0) {
                return false;
            }
            return actualizar("UPDATE " + tabla + " SET " + partida + " = ? WHERE ID = ?", valor, id) > 0;
        } catch (Exception Ex) {
            mostrarError("establecerPartida", Ex);
            return false;
        }
    }

    /**
     * Escribe en la fila id cada entrada del mapa salvo ID, IDINF y CLAVEACTIVA, con IDINF = idInf.
     * Sin mapa no hay nada pendiente: cada escritura va directa a la base de datos.
     */
    public boolean establecerPartidas(HashMap campos, String tabla, long id, long idInf, boolean esEstados) {
        try {
            if (campos == null) {
                return true;
            }
            String sql = "UPDATE " + tabla + " SET ";
            ArrayList valores = new ArrayList();
            Iterator it = campos.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry campo = (Map.Entry) it.next();
                String nombre = campo.getKey().toString().toUpperCase();
                // ID is the key, IDINF is set from the idInf argument at the end and CLAVEACTIVA
                // is computed on read, so none is written from the map.
                if (nombre.equals("ID") || nombre.equals("IDINF") || nombre.equals("CLAVEACTIVA")) {
                    continue;
                }
                Object valor = campo.getValue();
                // State values are written as integers while entregar hands them out as text, so
                // "3" or " 3 " becomes 3 here; non-numeric text fails the whole update.
                if (esEstados && valor != null) {
                    valor = Integer.valueOf(valor.toString().trim());
                }
                // Each column is followed by ", " and the fixed IDINF assignment closes the list,
                // so an empty map still forms a valid UPDATE; {a=1} gives UPDATE T SET A = ?,
                // IDINF = ? WHERE ID = ? with values [1, idInf, id].
                sql += nombre + " = ?, ";
                valores.add(valor);
            }
            valores.add(Long.valueOf(idInf));
            valores.add(Long.valueOf(id));
            return actualizar(sql + "IDINF = ? WHERE ID = ?", valores.toArray()) > 0;
        } catch (Exception Ex) {
            mostrarError("establecerPartidas", Ex);
            return false;
        }
    }

    /**
     * The statement closes itself once the caller closes the returned ResultSet; the caches are
     * left as they are.
     */
    public ResultSet ejecutaSQL(String sql) {
        try {
            Statement st = conexion.createStatement();
            st.closeOnCompletion();
            return st.executeQuery(sql);
        } catch (Exception Ex) {
            mostrarError("ejecutaSQL", Ex);
            return null;
        }
    }

    /**
     * Raw SQL may change any row, so both caches are dropped before it runs.
     */
    public boolean ejecutaAccion(String sql) {
        cacheRegistros.clear();
        cacheTablaIdInf.clear();
        try (Statement st = conexion.createStatement()) {
            st.execute(sql);
            return true;
        } catch (Exception Ex) {
            mostrarError("ejecutaAccion", Ex);
            return false;
        }
    }

    public boolean execute(String sql) {
        return ejecutaAccion(sql);
    }

    public boolean getcacheOrigenDatosHabilitada() {
        return cacheOrigenDatosHabilitada;
    }

    public void setcacheOrigenDatosHabilitada(boolean habilitada) {
        cacheOrigenDatosHabilitada = habilitada;
    }

    public boolean getTablaIdInfCacheHabilitada() {
        return tablaIdInfCacheHabilitada;
    }

    public void setTablaIdInfCacheHabilitada(boolean habilitada) {
        tablaIdInfCacheHabilitada = habilitada;
    }

    public boolean getOdTieneReglasDeIntegridad() {
        return odTieneReglasDeIntegridad;
    }

    public void setOdTieneReglasDeIntegridad(boolean valor) {
        odTieneReglasDeIntegridad = valor;
    }

    // Las filas de la consulta, cada una como HashMap de columna en mayúsculas a valor.
    private ArrayList consultar(String sql, Object... parametros) throws SQLException {
        // The statement and result set close on return, so each row is copied into a map first;
        // labels are upper-cased so keys such as ID and IDINF match whatever case the driver
        // reports.
        try (PreparedStatement ps = preparar(sql, parametros); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData columnas = rs.getMetaData();
            ArrayList filas = new ArrayList();
            while (rs.next()) {
                HashMap fila = new HashMap();
                for (int i = 1; i <= columnas.getColumnCount(); i++) {
                    fila.put(columnas.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                filas.add(fila);
            }
            return filas;
        }
    }

    // Toda escritura vacía la caché de registros.
    private int actualizar(String sql, Object... parametros) throws SQLException {
        // Clearing before the update means even a failing write drops cached rows; the ID-list
        // cache is left to the callers.
        cacheRegistros.clear();
        try (PreparedStatement ps = preparar(sql, parametros)) {
            return ps.executeUpdate();
        }
    }

    private PreparedStatement preparar(String sql, Object[] parametros) throws SQLException {
        PreparedStatement ps = conexion.prepareStatement(sql);
        for (int i = 0; i < parametros.length; i++) {
            // JDBC parameters are numbered from 1, so array index i goes to position i + 1.
            ps.setObject(i + 1, parametros[i]);
        }
        return ps;
    }

    // Con el modo de estados activo los valores se entregan como texto, como TablaMotor guarda los estados.
    private HashMap entregar(HashMap fila) {
        // Converts in place and returns the same map.
        if (esRegistroEstados) {
            Iterator it = fila.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry campo = (Map.Entry) it.next();
                if (campo.getValue() != null) {
                    campo.setValue(campo.getValue().toString());
                }
            }
        }
        return fila;
    }

    // Una tabla es de estados cuando Tablas.xml la nombra como TablaEstados de otra tabla.
    private boolean esTablaEstados(String tabla) {
        // Walks the configuration's shared cursor, restarting any traversal another caller had in
        // progress.
        RegTabla reg = (RegTabla) gestorConfiguracion.getPrimerElemento("TABLAS");
        while (reg != null) {
            if (reg.getTablaEstados().equalsIgnoreCase(tabla) && !reg.getIdTabla().equalsIgnoreCase(tabla)) {
                return true;
            }
            reg = (RegTabla) gestorConfiguracion.getSiguienteElemento();
        }
        return false;
    }

    private static boolean contieneSinMayusculas(ArrayList nombres, String nombre) {
        for (int i = 0; i < nombres.size(); i++) {
            if (nombres.get(i).toString().equalsIgnoreCase(nombre)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the exception's text is logged, prefixed with the class and method name.
     */
    private void mostrarError(String funcion, Exception Ex) {
        GestorLog.mostrarERROR("OrigenDatosBD::" + funcion + "::" + Ex.toString());
    }

}
