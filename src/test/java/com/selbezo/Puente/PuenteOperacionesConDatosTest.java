/*
 * Runs PuenteOperacionesConDatos against in-memory H2 databases, using the CLIENTES→PEDIDOS→LINEAS
 * tree that GestorPrincipal reads from "configuracion". Each test opens its own database name
 * through abrir, so tests share no rows unless they reuse a name on purpose. The bridge acts like
 * a set of cursors: inicializar must run first, and añadirRegistro and the move methods choose the
 * active record of each table. Field reads and writes then act on the active record of whichever
 * table owns the field. enBD and cuenta read the database directly, while obtenerPartida reads the
 * bridge's cached record, so the tests can tell the two apart.
 */
package com.selbezo.Puente;

import static org.junit.Assert.*;

import com.selbezo.Motor.GestorPrincipal;
import com.selbezo.ProcesadorReglas.PartidaModificada;
import com.selbezo.Utilidades.NodoArbol;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class PuenteOperacionesConDatosTest {

    static String url(String bd) {
        // Each name gets its own in-memory database. H2 runs the INIT script whenever a connection
        // opens, so the schema is there before the bridge uses it.
        return "jdbc:h2:mem:" + bd + ";INIT=RUNSCRIPT FROM 'configuracion/esquema.sql'";
    }

    /** Un puente sobre el ejemplo de configuración, inicializado; la raíz ya tiene un cliente. */
    public static PuenteOperacionesConDatos abrir(String bd) {
        PuenteOperacionesConDatos p = new PuenteOperacionesConDatos(new GestorPrincipal("configuracion"), url(bd), "sa", "");
        // Without inicializar the tree and the active records are not built; after it, one
        // CLIENTES record is active at position 1.
        p.inicializar();
        return p;
    }

    /** Lo que el código escribe en System.err mientras corre. */
    public static String errores(Runnable codigo) {
        PrintStream anterior = System.err;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read.
        System.setErr(new PrintStream(salida, true));
        try {
            codigo.run();
        } finally {
            System.setErr(anterior);
        }
        return salida.toString();
    }

    /** El valor de una columna en la base de datos, leído por el origen de datos con el id como parámetro. */
    static Object enBD(PuenteOperacionesConDatos p, String columna, String tabla, long id) {
        return p.origenDatos.obtenerPartida(columna, tabla, id);
    }

    static long cuenta(PuenteOperacionesConDatos p, String tabla) throws Exception {
        ResultSet rs = p.ejecutaSQL("SELECT COUNT(*) FROM " + tabla);
        // COUNT(*) yields exactly one row, so a single next() positions on it.
        rs.next();
        return rs.getLong(1);
    }

    @Test
    public void abreYCierraElOrigenDeDatos() throws Exception {
        PuenteOperacionesConDatos p = abrir("abrir");
        assertTrue(p.cerrarConexionOrigenDatos());

        Connection conexion = DriverManager.getConnection(url("abrir2"), "sa", "");
        PuenteOperacionesConDatos q = new PuenteOperacionesConDatos(new GestorPrincipal("configuracion"), conexion);
        q.inicializar();
        q.añadirRegistro("CLIENTES");
        assertEquals(2, q.recordCount("CLIENTES"));
        assertTrue(q.cerrarConexionOrigenDatos());
        assertTrue(conexion.isClosed());

        String log = errores(() -> {
            PuenteOperacionesConDatos r = new PuenteOperacionesConDatos(new GestorPrincipal("configuracion"), "jdbc:nada:x", "sa", "");
            // An unusable JDBC URL makes the open return false and log the message instead of
            // throwing.
            assertFalse(r.abrirConexionOrigenDatos());
        });
        assertTrue(log, log.contains("No se puede abrir BBDD"));
    }

    @Test
    public void construyeElArbol() {
        PuenteOperacionesConDatos p = abrir("arbol");
        assertEquals(1, p.recordCount("CLIENTES"));
        assertEquals(1, p.obtenerClaveActiva("CLIENTES"));

        NodoArbol raiz = p.getArbolDatos();
        NodoArbol pedidos = (NodoArbol) raiz.getHijos().get(0);
        assertEquals("CLIENTES", raiz.getNombre());
        assertEquals("PEDIDOS", pedidos.getNombre());
        assertEquals("LINEAS", ((NodoArbol) pedidos.getHijos().get(0)).getNombre());

        // Table names come out in depth order, each wrapped in semicolons.
        assertEquals(";CLIENTES;;PEDIDOS;;LINEAS;", p.getNodoPrincipal().dameListaTablas());
        String arbol = p.getNodoPrincipal().printTree();
        assertTrue(arbol.contains("+TABLA     : CLIENTES") && arbol.contains("+TABLA     : LINEAS"));
        assertTrue(arbol.contains("TABLA EST : PEDIDOS_EST"));
    }

    @Test
    public void leePartidas() {
        PuenteOperacionesConDatos p = abrir("leer");
        p.añadirRegistro("CLIENTES");
        p.añadirRegistro("PEDIDOS");
        // NOMBRE belongs to CLIENTES, so this writes the client even though a PEDIDOS record was
        // added last.
        p.establecerPartida("NOMBRE", "Ana");

        assertEquals("28", p.obtenerPartida("PROVINCIA"));
        assertEquals("Ana", p.obtenerPartida("nombre"));
        assertEquals("Ana", p.obtenerDestino("NOMBRE"));
        // Unknown fields differ by method: obtenerDestino gives "", while obtenerPartida and
        // obtenerDatoPartida give null.
        assertEquals("", p.obtenerDestino("NADA"));
        // obtenerDatoPartida returns typed values. Fresh records read NUMERO as Integer 0, IMPORTE
        // as Double 0.0 and ACTIVO as Boolean TRUE, whereas obtenerPartida returns text such as
        // "28".
        assertEquals(Integer.valueOf(0), p.obtenerDatoPartida("NUMERO"));
        assertEquals(Double.valueOf(0.0), p.obtenerDatoPartida("IMPORTE"));
        assertEquals(Boolean.TRUE, p.obtenerDatoPartida("ACTIVO"));
        assertEquals("Ana", p.obtenerDatoPartida("NOMBRE"));

        assertNull(p.obtenerPartida("NADA"));
        assertNull(p.obtenerDatoPartida("NADA"));
    }

    @Test
    public void escribePartidas() throws Exception {
        PuenteOperacionesConDatos p = abrir("escribir");
        p.añadirRegistro("PEDIDOS");
        // Writes take text and convert it to the field's type. IMPORTE "12.345" is stored rounded
        // to its two declared decimals (12.35), and NUMERO "3.7" drops the fraction to 3.
        assertTrue(p.establecerPartida("IMPORTE", "12.345"));
        assertTrue(p.establecerPartida("NUMERO", "3.7"));
        assertTrue(p.establecerPartida("ACTIVO", "false"));
        assertTrue(p.establecerPartida("NOMBRE", "Ana"));
        assertFalse(p.establecerPartida("NADA", "x"));

        p.añadirRegistro("CLIENTES");
        // The new client has no pedidos yet. moveFirst goes back to the first client, whose pedido
        // holds the values, and enBD shows IMPORTE reached the database without any transaction.
        assertEquals(0, p.recordCount("PEDIDOS"));
        p.moveFirst("CLIENTES");
        assertEquals(Double.valueOf(12.35), p.obtenerDatoPartida("IMPORTE"));
        assertEquals(Integer.valueOf(3), p.obtenerDatoPartida("NUMERO"));
        assertEquals(Boolean.FALSE, p.obtenerDatoPartida("ACTIVO"));
        assertEquals("Ana", p.obtenerPartida("NOMBRE"));
        assertEquals(12.35, enBD(p, "IMPORTE", "PEDIDOS", p.obtenerIdUnicoTabla("PEDIDOS")));
    }

    @Test
    public void estadosDePartidas() {
        PuenteOperacionesConDatos p = abrir("estados");
        p.añadirRegistro("PEDIDOS");
        // A new PEDIDOS field starts at status 254.
        assertEquals(254, p.obtenerEstadoPartida("IMPORTE"));
        assertEquals(254, p.obtenerDatoEstadoPartida("IMPORTE"));

        // establecerEstado with false gives status 254 and with true gives 255.
        // establecerEstadoPartida accepts code 1 but returns false for code 2.
        assertTrue(p.establecerEstado("NOMBRE", false));
        assertEquals(254, p.obtenerEstadoPartida("NOMBRE"));
        assertTrue(p.establecerEstado("NOMBRE", true));
        assertEquals(255, p.obtenerDatoEstadoPartida("NOMBRE"));
        assertTrue(p.establecerEstadoPartida("PROVINCIA", 1, false));
        assertFalse(p.establecerEstadoPartida("PROVINCIA", 2, true));

        p.añadirRegistro("CLIENTES");
        // Statuses belong to the record: a new client reads PROVINCIA 255, while the first client
        // keeps the 254 and 255 set before it was left.
        assertEquals(255, p.obtenerEstadoPartida("PROVINCIA"));
        p.moveFirst("CLIENTES");
        assertEquals(254, p.obtenerEstadoPartida("PROVINCIA"));
        assertEquals(255, p.obtenerEstadoPartida("NOMBRE"));
    }

    @Test
    public void navegaPorTresClientes() {
        PuenteOperacionesConDatos p = abrir("navegar");
        p.añadirRegistro("CLIENTES");
        p.añadirRegistro("CLIENTES");
        assertEquals(3, p.recordCount("CLIENTES"));
        // With three records and the last one active, eof is already true, so eof means "on the
        // last record", not "past it".
        assertTrue(p.eof("CLIENTES", 0, 0));

        assertEquals(1, p.moveFirst("CLIENTES"));
        assertTrue(p.bof("CLIENTES", 0, 0));
        assertEquals(2, p.moveNext("CLIENTES"));
        assertEquals(1, p.movePrevious("CLIENTES"));
        // Moves stop at the ends: movePrevious on record 1 returns 1, and moveNext on record 3
        // returns 3.
        assertEquals(1, p.movePrevious("CLIENTES"));
        assertEquals(3, p.moveLast("CLIENTES"));
        assertEquals(3, p.moveNext("CLIENTES"));
        // move is relative to the current position. From 3, -1 gives 2; from 2, +5 would pass the
        // end, so it is refused and the position stays at 2 rather than jumping to 3.
        assertEquals(2, p.move("CLIENTES", -1));
        assertEquals(2, p.move("CLIENTES", 5));
        assertEquals(2, p.getPosicion("CLIENTES"));
        assertEquals(2, p.obtenerClaveActiva("CLIENTES"));
        assertFalse(p.bof("CLIENTES", 0, 0) || p.eof("CLIENTES", 0, 0));
        // An unknown table reports position -1.
        assertEquals(-1, p.getPosicion("NADA"));
    }

    @Test
    public void losHijosSiguenASuPadre() {
        PuenteOperacionesConDatos p = abrir("hijos");
        long ana = p.obtenerIdUnicoTabla("CLIENTES");
        p.añadirRegistro("PEDIDOS");
        p.añadirRegistro("PEDIDOS");
        p.añadirRegistro("CLIENTES");
        long luis = p.obtenerIdUnicoTabla("CLIENTES");
        p.añadirRegistro("PEDIDOS");

        p.moveFirst("CLIENTES");
        // A child's recordCount and obtenerClavePadre follow the parent's active record: Ana has
        // two PEDIDOS and Luis has one.
        assertEquals(2, p.recordCount("PEDIDOS"));
        assertEquals(ana, p.obtenerClavePadre("PEDIDOS"));
        p.moveNext("CLIENTES");
        assertEquals(1, p.recordCount("PEDIDOS"));
        assertEquals(luis, p.obtenerClavePadre("PEDIDOS"));

        // Writing through origenDatos changes only the database. The bridge's cached NOMBRE still
        // reads "" until actualizarRs reloads that field.
        assertTrue(p.origenDatos.establecerPartida("NOMBRE", "CLIENTES", luis, "Luisa"));
        assertEquals("", p.obtenerPartida("NOMBRE"));
        assertTrue(p.actualizarRs("NOMBRE"));
        assertEquals("Luisa", p.obtenerPartida("NOMBRE"));
    }

    @Test
    public void añadeRegistros() {
        PuenteOperacionesConDatos p = abrir("añadir");
        long ana = p.obtenerIdUnicoTabla("CLIENTES");
        // añadirRegistro returns the new record's position among its siblings: 2 for the second
        // client, and 1 for the first pedido under it.
        assertEquals(2, p.añadirRegistro("CLIENTES"));
        long luis = p.obtenerIdUnicoTabla("CLIENTES");
        assertEquals(1, p.añadirRegistro("PEDIDOS"));
        assertEquals(luis, p.obtenerClavePadre("PEDIDOS"));
        assertEquals(1, p.añadirRegistro("LINEAS"));
        assertEquals("1", p.obtenerPartida("CANTIDAD"));
        assertEquals("", p.obtenerPartida("ARTICULO"));

        long linea = p.obtenerIdUnicoTabla("LINEAS");
        // The LINEAS status row stores the id of the active pedido under IDINF, which is how the
        // child is linked to its parent.
        HashMap estados = p.obtenerRegistroEstadosTablaMotor("LINEAS", linea);
        assertEquals(p.obtenerIdUnicoTabla("PEDIDOS"), ((Number) estados.get("IDINF")).longValue());

        // The two-argument form attaches the pedido to the given parent id (ana) even though luis
        // is active, and makes ana the current parent. An unknown table returns 0.
        assertEquals(1, p.añadirRegistro("PEDIDOS", ana));
        assertEquals(ana, p.obtenerClavePadre("PEDIDOS"));
        assertEquals(Integer.valueOf(0), p.obtenerDatoPartida("NUMERO"));
        assertEquals(0, p.añadirRegistro("NADA"));
    }

    @Test
    public void borraElRegistroActivo() throws Exception {
        PuenteOperacionesConDatos p = abrir("borrar");
        p.establecerPartida("NOMBRE", "A");
        p.añadirRegistro("CLIENTES");
        p.establecerPartida("NOMBRE", "B");
        p.añadirRegistro("PEDIDOS");
        p.añadirRegistro("LINEAS");
        p.añadirRegistro("CLIENTES");
        p.establecerPartida("NOMBRE", "C");

        // The records are clients A, B (with one pedido and one línea) and C. Moving -1 from C
        // lands on B.
        p.move("CLIENTES", -1);
        // Deleting B returns position 2, now held by C, the next record. B's children and their
        // status rows are deleted along with it.
        assertEquals(2, p.borrarRegistro("CLIENTES"));
        assertEquals("C", p.obtenerPartida("NOMBRE"));
        assertEquals(0, cuenta(p, "PEDIDOS") + cuenta(p, "LINEAS") + cuenta(p, "LINEAS_EST"));

        // Deleting the last record falls back to the previous one, A at position 1. Deleting the
        // only remaining client returns 0, leaves no active id and removes both the data row and
        // the status row.
        assertEquals(1, p.borrarRegistro("CLIENTES"));
        assertEquals("A", p.obtenerPartida("NOMBRE"));
        assertEquals(0, p.borrarRegistro("CLIENTES"));
        assertEquals(0, p.obtenerIdUnicoTabla("CLIENTES"));
        assertNull(p.obtenerRegistroDatosTablaMotor("CLIENTES"));
        assertEquals(0, cuenta(p, "CLIENTES") + cuenta(p, "CLIENTES_EST"));
    }

    @Test
    public void borraEnBloqueYPorId() throws Exception {
        PuenteOperacionesConDatos p = abrir("borrarBloque");
        p.añadirRegistro("PEDIDOS");
        p.añadirRegistro("PEDIDOS");
        // borrarRegistros deletes every PEDIDOS row under the active client. The by-id form
        // returns a boolean and leaves the original client.
        assertTrue(p.borrarRegistros("PEDIDOS"));
        assertEquals(0, p.recordCount("PEDIDOS"));

        p.añadirRegistro("CLIENTES");
        long id = p.obtenerIdUnicoTabla("CLIENTES");
        assertTrue(p.borrarRegistro("CLIENTES", id));
        assertEquals(1, p.recordCount("CLIENTES"));

        p.moveFirst("CLIENTES");
        p.establecerPartida("NOMBRE", "Ana");
        // limpiarDatosDeTabla clears field values but keeps the row, which still has an id while
        // its NOMBRE reads null.
        assertTrue(p.limpiarDatosDeTabla(p.getNodoPrincipal()));
        assertNull(enBD(p, "NOMBRE", "CLIENTES", p.obtenerIdUnicoTabla("CLIENTES")));

        p.añadirRegistro("CLIENTES");
        id = p.obtenerIdUnicoTabla("CLIENTES");
        // With static deletion on, deleting the active record returns 0 and clears the active key
        // to -1. It also removes the rows from both CLIENTES and CLIENTES_EST.
        p.setBorradoEstatico(true);
        assertEquals(0, p.borrarRegistro("CLIENTES"));
        assertEquals(-1, p.obtenerClaveActiva("CLIENTES"));
        assertNull(enBD(p, "ID", "CLIENTES", id));
        assertNull(enBD(p, "ID", "CLIENTES_EST", id));

        p.setBorradoEstatico(false);
        p.añadirRegistro("CLIENTES");
        p.limpiarTodosLosDatos();
        assertEquals(0, p.recordCount("CLIENTES"));
    }

    @Test
    public void transacciones() throws Exception {
        PuenteOperacionesConDatos p = abrir("transacciones");
        long id = p.obtenerIdUnicoTabla("CLIENTES");
        p.beginTrans();
        p.establecerPartida("NOMBRE", "Ana");
        // commitTrans writes the cached change to the database.
        assertTrue(p.commitTrans());
        assertEquals("Ana", enBD(p, "NOMBRE", "CLIENTES", id));

        p.beginTrans();
        p.establecerPartida("NOMBRE", "Eva");
        // rollBack undoes the change in the database and also restores the bridge's cached value
        // to Ana.
        assertTrue(p.rollBack());
        assertEquals("Ana", enBD(p, "NOMBRE", "CLIENTES", id));
        assertEquals("Ana", p.obtenerPartida("NOMBRE"));

        p.beginTrans();
        p.establecerPartida("NOMBRE", "Eva");
        // rollbackDataBase and commitDataBase also end a transaction opened by beginTrans, with
        // the same outcome in the database.
        assertTrue(p.rollbackDataBase());
        assertEquals("Ana", enBD(p, "NOMBRE", "CLIENTES", id));
        p.beginTrans();
        p.establecerPartida("NOMBRE", "Eva");
        assertTrue(p.commitDataBase());
        assertEquals("Eva", enBD(p, "NOMBRE", "CLIENTES", id));
    }

    @Test
    public void vuelcaLaCache() throws Exception {
        PuenteOperacionesConDatos p = abrir("volcar");
        long cliente = p.obtenerIdUnicoTabla("CLIENTES");
        p.añadirRegistro("PEDIDOS");
        long pedido = p.obtenerIdUnicoTabla("PEDIDOS");

        // Tables listed here are skipped when commitTrans flushes the cache, and the names are
        // matched ignoring case ("pedidos").
        p.setflushCacheExcept(new ArrayList(Arrays.asList("pedidos")));
        p.beginTrans();
        p.establecerPartida("NOMBRE", "O'Neil");
        p.establecerPartida("ACTIVO", "false");
        p.establecerPartida("NUMERO", "5");
        p.execute("UPDATE CLIENTES SET NOMBRE = 'x', ACTIVO = TRUE");
        p.execute("UPDATE PEDIDOS SET NUMERO = 9");
        // The commit rewrites the cached CLIENTES values over the raw UPDATE, so NOMBRE and ACTIVO
        // end up as O'Neil and false. The excluded PEDIDOS keeps the UPDATE's 9 instead of the
        // cached 5. A value containing a quote must be written intact.
        assertTrue(p.commitTrans());
        assertEquals("O'Neil", enBD(p, "NOMBRE", "CLIENTES", cliente));
        assertEquals(Boolean.FALSE, enBD(p, "ACTIVO", "CLIENTES", cliente));
        assertEquals(9, enBD(p, "NUMERO", "PEDIDOS", pedido));

        p.obtenerRegistroDatosTablaMotor("PEDIDOS").put("NUMERO", Integer.valueOf(7));
        // The cached statuses are Strings, yet the database returns 254 as a number.
        p.obtenerRegistroEstadosTablaMotor("PEDIDOS").put("NUMERO", "254");
        // flush writes one table's cached data and statuses even when that table is excluded.
        // flush(null) returns true, and an unknown table returns false.
        assertTrue(p.flush("PEDIDOS"));
        assertEquals(7, enBD(p, "NUMERO", "PEDIDOS", pedido));
        assertEquals(254, enBD(p, "NUMERO", "PEDIDOS_EST", pedido));
        assertTrue(p.flush(null));
        assertFalse(p.flush("NADA"));
    }

    @Test
    public void seMueveAUnIdFisico() {
        PuenteOperacionesConDatos p = abrir("idFisico");
        p.añadirRegistro("PEDIDOS");
        long primero = p.obtenerIdUnicoTabla("PEDIDOS");
        p.añadirRegistro("LINEAS");
        p.añadirRegistro("PEDIDOS");
        long segundo = p.obtenerIdUnicoTabla("PEDIDOS");
        p.añadirRegistro("LINEAS");
        p.añadirRegistro("LINEAS");
        long linea = p.obtenerIdUnicoTabla("LINEAS");
        p.moveFirst("PEDIDOS");
        assertEquals(primero, p.obtenerClavePadre("LINEAS"));

        // moveIdFisico takes a unique id and positions the whole chain. The second pedido becomes
        // active (position 2), and the line becomes active within it (2 of 2), even though the
        // first pedido was active before.
        assertTrue(p.moveIdFisico(linea, "LINEAS"));
        assertEquals(linea, p.obtenerIdUnicoTabla("LINEAS"));
        assertEquals(2, p.obtenerClaveActiva("LINEAS"));
        assertEquals(segundo, p.obtenerIdUnicoTabla("PEDIDOS"));
        assertEquals(2, p.obtenerClaveActiva("PEDIDOS"));
        assertEquals(2, p.recordCount("LINEAS"));

        // A missing id or an unknown table returns false and leaves the previous position
        // unchanged.
        assertFalse(p.moveIdFisico(999, "LINEAS"));
        assertFalse(p.moveIdFisico(linea, "NADA"));
        assertEquals(linea, p.obtenerIdUnicoTabla("LINEAS"));
    }

    @Test
    public void registraLasPartidasDeUnaEjecucionDeReglas() {
        PuenteOperacionesConDatos p = abrir("reglas");
        p.añadirRegistro("PEDIDOS");
        HashMap mapa = new HashMap();
        p.setMapaPartidasAfectadasEnUnaEjecucion(mapa);
        // While the flag is on, each value or status change records a PartidaModificada in the
        // supplied map, keyed by field name.
        p.setEstamosEjecutandoReglasDelMotor(true);
        p.establecerPartida("NOMBRE", "Ana");
        p.establecerEstado("NOMBRE", false);
        p.establecerPartida("IMPORTE", "1.5");

        PartidaModificada nombre = (PartidaModificada) mapa.get("NOMBRE");
        assertEquals("", nombre.getValorAnterior());
        assertEquals("Ana", nombre.getValorPosterior());
        // One entry keeps the value from before the first change and the latest value: NOMBRE goes
        // "" → "Ana" and status 255 → 254, although the two changed in separate calls. IMPORTE
        // holds doubles.
        assertEquals(255, nombre.getEstadoAnterior());
        assertEquals(254, nombre.getEstadoPosterior());
        PartidaModificada importe = (PartidaModificada) mapa.get("IMPORTE");
        assertEquals(0.0, importe.getValorAnterior());
        assertEquals(1.5, importe.getValorPosterior());

        // With the flag off, writes are not recorded, so the map keeps its two entries.
        p.setEstamosEjecutandoReglasDelMotor(false);
        p.establecerPartida("NUMERO", "2");
        assertEquals(2, mapa.size());
    }

    @Test
    public void registrosYTablas() {
        PuenteOperacionesConDatos p = abrir("registros");
        p.establecerPartida("NOMBRE", "Ana");
        long ana = p.obtenerIdUnicoTabla("CLIENTES");
        p.añadirRegistro("PEDIDOS");
        p.establecerPartida("NUMERO", "1");
        p.añadirRegistro("PEDIDOS");
        p.establecerPartida("NUMERO", "2");

        assertEquals("Ana", p.obtenerRegistroInterno("CLIENTES").get("NOMBRE"));
        assertEquals("Ana", p.obtenerRegistroDatosTablaMotor("CLIENTES").get("NOMBRE"));
        // Reading by id also returns CLAVEACTIVA, as a Long.
        HashMap fila = p.obtenerRegistroDatosTablaMotor("CLIENTES", ana);
        assertEquals("Ana", fila.get("NOMBRE"));
        assertEquals(1L, fila.get("CLAVEACTIVA"));
        // Statuses from the cached active record are Strings ("255"), while statuses read by id
        // are numbers.
        assertEquals("255", p.obtenerRegistroEstadosTablaMotor("PEDIDOS").get("NUMERO"));
        assertEquals(ana, ((Number) p.obtenerRegistroEstadosTablaMotor("CLIENTES", ana).get("ID")).longValue());
        assertNull(p.obtenerRegistroDatosTablaMotor("NADA"));

        // obtenerTabla returns the PEDIDOS rows in the order they were added, with typed values.
        // An unknown table gives null.
        ArrayList pedidos = p.obtenerTabla("PEDIDOS");
        assertEquals(2, pedidos.size());
        assertEquals(1, ((HashMap) pedidos.get(0)).get("NUMERO"));
        assertNull(p.obtenerTabla("NADA"));
    }

    @Test
    public void ejecutaSentencias() throws Exception {
        PuenteOperacionesConDatos p = abrir("sql");
        // SQL goes straight to the connection. A failing statement makes execute return false and
        // ejecutaSQL return null rather than throw.
        assertTrue(p.execute("INSERT INTO CLIENTES (IDINF, NOMBRE) VALUES (0, 'Eva')"));
        ResultSet rs = p.ejecutaSQL("SELECT NOMBRE FROM CLIENTES WHERE NOMBRE IS NOT NULL");
        assertTrue(rs.next());
        assertEquals("Eva", rs.getString(1));
        // recordCount includes the row inserted with IDINF 0 outside the bridge, so the count
        // comes from the database.
        assertEquals(2, p.recordCount("CLIENTES"));
        assertFalse(p.execute("UPDATE NADA SET X = 1"));
        assertNull(p.ejecutaSQL("SELECT * FROM NADA"));
    }

    @Test
    public void ficherosAuxiliaresYOpciones() {
        PuenteOperacionesConDatos p = abrir("auxiliares");
        // Codes are looked up in the auxiliary table; a code that is not found gives "".
        assertEquals("Barcelona", p.getRegistroFicherosAuxiliares("PROVINCIAS", "08"));
        assertEquals("", p.getRegistroFicherosAuxiliares("PROVINCIAS", "01"));
        assertEquals(4, p.getTablaFicherosAuxiliares("PROVINCIAS").size());
        // The boolean changes the result: 4 rows by default and 3 with false. A filter on
        // COMUNIDAD "00" finds one row only when the flag is true.
        assertEquals(3, p.getTablaFicherosAuxiliares("PROVINCIAS", false).size());
        ArrayList catalanas = p.getTablaFiltradaFicherosAuxiliares("PROVINCIAS", "COMUNIDAD", "09");
        assertEquals(2, catalanas.size());
        assertEquals("Tarragona", ((HashMap) catalanas.get(1)).get("DESCRIPCION"));
        assertEquals(1, p.getTablaFiltradaFicherosAuxiliares("PROVINCIAS", "Comunidad", "00", true).size());
        assertEquals(0, p.getTablaFiltradaFicherosAuxiliares("PROVINCIAS", "COMUNIDAD", "00", false).size());
        // An unknown auxiliary table returns null and logs a line starting with "ERROR: ".
        String log = errores(() -> assertNull(p.getTablaFicherosAuxiliares("NADA")));
        assertTrue(log, log.startsWith("ERROR: "));

        // An option's values come back in order, and an unknown option gives an empty list rather
        // than null.
        assertEquals(Arrays.asList("21", "10"), p.obtenerOpcion("IVA"));
        assertEquals(0, p.obtenerOpcion("NADA").size());
    }

    @Test
    public void metadatos() {
        PuenteOperacionesConDatos p = abrir("metadatos");
        // Field metadata is found ignoring case. IMPORTE's two decimals are what round 12.345 to
        // 12.35 on write.
        assertEquals("Doble", p.getMetaDatoPartida("importe").getTipoDato());
        assertEquals(2, p.getMetaDatoPartida("IMPORTE").getNumDecimales());
        assertNull(p.getMetaDatoPartida("NADA"));
        assertEquals("PEDIDOS", p.obtenerNodoPartida("IMPORTE").getNombre());
        assertNull(p.obtenerNodoPartida("NADA"));
        // Levels count from CLIENTES, so LINEAS is 2. The table node's data-access key equals the
        // active unique id.
        assertEquals(2, p.obtenerNodoTabla("lineas").getNivel());
        assertEquals(p.obtenerNodoTabla("CLIENTES").getClaveAccesoADatos(), p.obtenerIdUnicoTabla("CLIENTES"));
        assertEquals(0, p.obtenerIdUnicoTabla("NADA"));
    }

    @Test
    public void ajustesDelOrigenDeDatos() throws Exception {
        PuenteOperacionesConDatos p = abrir("ajustes");
        long ana = p.obtenerIdUnicoTabla("CLIENTES");
        p.setTablaIdInfCacheHabilitada(true);
        assertTrue(p.getTablaIdInfCacheHabilitada());
        // With the IDINF cache on, the mapping takes a parent id (0 for clients) and lists its
        // children's ids in order.
        assertEquals(Arrays.asList(ana), p.correspondenciaIDLogicoIDFisico("CLIENTES", 0));
        p.añadirRegistro("CLIENTES");
        long luis = p.obtenerIdUnicoTabla("CLIENTES");
        assertEquals(Arrays.asList(ana, luis), p.correspondenciaIDLogicoIDFisico("CLIENTES", 0));
        p.execute("INSERT INTO CLIENTES (IDINF) VALUES (0)");
        // After the cached lists are cleared, the raw insert is included (3 ids). Deleting ana
        // removes it, which leaves luis first.
        assertTrue(p.limpiarcorrespondenciaIDLogicoIDFisico());
        assertEquals(3, p.correspondenciaIDLogicoIDFisico("CLIENTES", 0).size());
        p.borrarRegistro("CLIENTES", ana);
        assertEquals(luis, p.correspondenciaIDLogicoIDFisico("CLIENTES", 0).get(0));

        p.añadirRegistro("PEDIDOS");
        p.setOdTieneReglasDeIntegridad(true);
        assertTrue(p.getOdTieneReglasDeIntegridad());
        // With this option on, deleting luis leaves its pedido in the PEDIDOS table.
        p.borrarRegistro("CLIENTES", luis);
        assertEquals(1, cuenta(p, "PEDIDOS"));

        // With status rows ignored, añadirRegistro adds no CLIENTES_EST row.
        p.setIgnorarRegistrosDeEstados(true);
        long sinEstados = cuenta(p, "CLIENTES_EST");
        p.añadirRegistro("CLIENTES");
        assertEquals(sinEstados, cuenta(p, "CLIENTES_EST"));
    }

    // Enmiendas de la primera versión

    @Test
    public void obtenerTablaOrdenada() {
        PuenteOperacionesConDatos p = abrir("ordenada");
        for (String importe : new String[] {"5", "20", "7"}) {
            p.añadirRegistro("PEDIDOS");
            p.establecerPartida("IMPORTE", importe);
        }
        // Sorting uses the typed value and not the text. Descending gives 20, 7, 5, where text
        // order would give "7" first. Ascending puts 7 in the middle, and the column name is
        // matched ignoring case.
        ArrayList filas = p.obtenerTabla("PEDIDOS", "IMPORTE", false);
        assertEquals(20.0, ((HashMap) filas.get(0)).get("IMPORTE"));
        assertEquals(5.0, ((HashMap) filas.get(2)).get("IMPORTE"));
        assertEquals(7.0, ((HashMap) p.obtenerTabla("PEDIDOS", "importe", true).get(1)).get("IMPORTE"));
    }

    @Test
    public void rollBackSobreUnaBaseConRegistros() {
        PuenteOperacionesConDatos p = abrir("conRegistros");
        p.establecerPartida("NOMBRE", "A");
        // q opens the same database name, so it sees the row where p wrote A. rollBack must
        // restore A, the value held before q's transaction.
        PuenteOperacionesConDatos q = abrir("conRegistros");
        q.beginTrans();
        q.establecerPartida("NOMBRE", "B");
        q.rollBack();
        assertEquals("A", q.obtenerPartida("NOMBRE"));
    }

    @Test
    public void elCommitVuelcaElUltimoValor() throws Exception {
        PuenteOperacionesConDatos p = abrir("ultimoValor");
        p.setflushCacheExcept(new ArrayList());
        p.beginTrans();
        p.establecerPartida("NOMBRE", "B");
        // Two writes to one field inside a transaction: the commit must store the last one, C.
        p.establecerPartida("NOMBRE", "C");
        p.commitTrans();
        assertEquals("C", enBD(p, "NOMBRE", "CLIENTES", p.obtenerIdUnicoTabla("CLIENTES")));
    }

    @Test
    public void borrarSinRegistroActivoTerminaLaTransaccion() throws Exception {
        Connection conexion = DriverManager.getConnection(url("sinActivo"), "sa", "");
        PuenteOperacionesConDatos p = new PuenteOperacionesConDatos(new GestorPrincipal("configuracion"), conexion);
        p.inicializar();
        // A fresh database has no active LINEAS record, so nothing is deleted. Autocommit must
        // still be back on afterwards.
        assertEquals(0, p.borrarRegistro("LINEAS"));
        assertTrue(conexion.getAutoCommit());
    }

    // Enmiendas de la segunda versión

    @Test
    public void elVolcadoNoMezclaRegistros() throws Exception {
        PuenteOperacionesConDatos p = abrir("mezcla");
        p.añadirRegistro("CLIENTES");
        p.setflushCacheExcept(new ArrayList());
        p.moveFirst("CLIENTES");
        long primero = p.obtenerIdUnicoTabla("CLIENTES");
        p.beginTrans();
        // The two changes belong to different CLIENTES records, and each must be flushed to its
        // own row.
        p.establecerPartida("NOMBRE", "X1");
        p.moveNext("CLIENTES");
        p.establecerPartida("NOMBRE", "X2");
        p.commitTrans();
        assertEquals("X1", enBD(p, "NOMBRE", "CLIENTES", primero));
        assertEquals("X2", enBD(p, "NOMBRE", "CLIENTES", p.obtenerIdUnicoTabla("CLIENTES")));
    }

    @Test
    public void borrarRegistrosReasignaElIdDelPadre() throws Exception {
        PuenteOperacionesConDatos p = abrir("reasignar");
        p.añadirRegistro("CLIENTES");
        p.añadirRegistro("CLIENTES");
        p.moveFirst("CLIENTES");
        // Deleting the first of three clients activates the next one. A pedido added after
        // borrarRegistros must carry that client's id as IDINF and must still appear after moving
        // away and back.
        p.borrarRegistro("CLIENTES");
        long cliente = p.obtenerIdUnicoTabla("CLIENTES");
        assertTrue(p.borrarRegistros("PEDIDOS"));
        p.añadirRegistro("PEDIDOS");
        assertEquals(cliente, enBD(p, "IDINF", "PEDIDOS", p.obtenerIdUnicoTabla("PEDIDOS")));
        p.moveNext("CLIENTES");
        p.moveFirst("CLIENTES");
        assertEquals(1, p.recordCount("PEDIDOS"));
    }

    @Test
    public void establecerEstadoUsaElNombreEnMayusculas() {
        PuenteOperacionesConDatos p = abrir("mayusculas");
        HashMap mapa = new HashMap();
        p.setMapaPartidasAfectadasEnUnaEjecucion(mapa);
        p.setEstamosEjecutandoReglasDelMotor(true);
        // Lower-case names in both calls must end up as a single entry under NOMBRE.
        p.establecerPartida("nombre", "Ana");
        p.establecerEstado("nombre", false);
        assertEquals(1, mapa.size());
        PartidaModificada nombre = (PartidaModificada) mapa.get("NOMBRE");
        assertEquals("Ana", nombre.getValorPosterior());
        assertEquals(254, nombre.getEstadoPosterior());
    }

    @Test
    public void obtenerRegistroEstadosPorIdLeeLosEstados() {
        PuenteOperacionesConDatos p = abrir("estadosPorId");
        p.establecerPartida("NOMBRE", "Ana");
        p.establecerEstado("NOMBRE", false);
        // A status read by id returns the 254 set through establecerEstado, as a number.
        HashMap estados = p.obtenerRegistroEstadosTablaMotor("CLIENTES", p.obtenerIdUnicoTabla("CLIENTES"));
        assertEquals(254, ((Number) estados.get("NOMBRE")).intValue());
    }

    @Test
    public void elBorradoEstaticoFallidoTerminaLaTransaccion() throws Exception {
        Connection conexion = DriverManager.getConnection(url("estaticoFallido"), "sa", "");
        PuenteOperacionesConDatos p = new PuenteOperacionesConDatos(new GestorPrincipal("configuracion"), conexion);
        p.inicializar();
        p.setBorradoEstatico(true);
        // The first call deletes the only client. The second finds nothing to delete, returns 0
        // and restores autocommit.
        p.borrarRegistro("CLIENTES");
        assertEquals(0, p.borrarRegistro("CLIENTES"));
        assertTrue(conexion.getAutoCommit());

        p.añadirRegistro("CLIENTES");
        long id = p.obtenerIdUnicoTabla("CLIENTES");
        // With its status row removed directly, static deletion returns 0, the CLIENTES row
        // survives, and autocommit is still restored.
        PreparedStatement borrado = conexion.prepareStatement("DELETE FROM CLIENTES_EST WHERE ID = ?");
        borrado.setLong(1, id);
        assertEquals(1, borrado.executeUpdate());
        assertEquals(0, p.borrarRegistro("CLIENTES"));
        assertTrue(conexion.getAutoCommit());
        assertEquals(id, ((Number) enBD(p, "ID", "CLIENTES", id)).longValue());
    }

    // Enmiendas de la tercera versión

    @Test
    public void unaTransaccionSobreUnaConexionCerradaFalla() throws Exception {
        Connection conexion = DriverManager.getConnection(url("cerrada"), "sa", "");
        PuenteOperacionesConDatos p = new PuenteOperacionesConDatos(new GestorPrincipal("configuracion"), conexion);
        p.inicializar();
        p.beginTrans();
        // Once the connection under an open transaction is closed, commitTrans, rollBack and
        // beginTrans each return false instead of throwing.
        conexion.close();
        assertFalse(p.commitTrans());
        assertFalse(p.rollBack());
        assertFalse(p.beginTrans());
    }

}
