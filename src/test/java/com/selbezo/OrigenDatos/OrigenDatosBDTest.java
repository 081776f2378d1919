/*
 * Tests a database-backed data origin reached through the bridge. They cover positional lookup
 * among rows that share a parent, deletion, how a state row pairs with its data row, and the
 * record cache. Each test passes its own name to PuenteOperacionesConDatosTest.abrir, and the
 * cache test reaches the H2 in-memory database under that same name.
 */
package com.selbezo.OrigenDatos;

import static org.junit.Assert.*;

import com.selbezo.Puente.PuenteOperacionesConDatos;
import com.selbezo.Puente.PuenteOperacionesConDatosTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import org.junit.Test;

public class OrigenDatosBDTest {

    /**
     * Reads ID as a Number, so the checks do not depend on which numeric type the driver returns
     * for that column.
     */
    private static long id(HashMap fila) {
        return ((Number) fila.get("ID")).longValue();
    }

    @Test
    public void posicionesEntreLasFilasDelMismoPadre() {
        PuenteOperacionesConDatos p = PuenteOperacionesConDatosTest.abrir("posiciones");
        p.añadirRegistro("CLIENTES");
        p.añadirRegistro("CLIENTES");
        IOrigenDatos od = p.getOrigenDatos();
        // Position -1 means the first row under parent 0 and -2 the last. Positive positions count
        // from 1: with three rows, 2 is the middle one, while 0 and 4 give null.
        long primero = id(od.obtenerRegistro_FiltroEnPosicion("CLIENTES", 0, -1));
        long ultimo = id(od.obtenerRegistro_FiltroEnPosicion("CLIENTES", 0, -2));
        HashMap segundo = od.obtenerRegistro_FiltroEnPosicion("CLIENTES", 0, 2);
        assertTrue(primero < id(segundo) && id(segundo) < ultimo);
        // Ordinary data rows are expected to come back without the IDINF column, unlike the state
        // row read later.
        assertFalse(segundo.containsKey("IDINF"));
        assertNull(od.obtenerRegistro_FiltroEnPosicion("CLIENTES", 0, 0));
        assertNull(od.obtenerRegistro_FiltroEnPosicion("CLIENTES", 0, 4));
        // Parent 7 has no rows, so even position -1 yields null.
        assertNull(od.obtenerRegistro_FiltroEnPosicion("CLIENTES", 7, -1));

        // Deleting the same id a second time reports false.
        assertTrue(od.borrarRegistro("CLIENTES", id(segundo)));
        assertFalse(od.borrarRegistro("CLIENTES", id(segundo)));
        // Once the middle row is gone, position 2 is the former last row.
        assertEquals(ultimo, id(od.obtenerRegistro_FiltroEnPosicion("CLIENTES", 0, 2)));
        assertEquals(2L, od.obtenerRegistro("CLIENTES", ultimo).get("CLAVEACTIVA"));
        // The count under parent 0 drops from three to two.
        assertEquals(2, od.recordCount("CLIENTES", 0));
        assertNull(od.obtenerRegistro("CLIENTES", id(segundo)));
    }

    @Test
    public void laFilaDeEstadosTomaElIdDeLaDeDatos() {
        IOrigenDatos od = PuenteOperacionesConDatosTest.abrir("filaEstados").getOrigenDatos();
        // The state table row added for parent 5 must reuse the data row's id.
        long pedido = od.añadirRegistro("PEDIDOS", 5);
        assertEquals(pedido, od.añadirRegistro("PEDIDOS_EST", 5));
        assertTrue(od.establecerPartida("IMPORTE", "PEDIDOS_EST", pedido, 254));
        // With the state-record flag on, values come back as strings ("5", "254", "1"). The flag
        // is turned off right away so later reads are unaffected.
        od.setEsRegistroEstados(true);
        HashMap estados = od.obtenerRegistro("PEDIDOS_EST", pedido);
        od.setEsRegistroEstados(false);
        assertEquals("5", estados.get("IDINF"));
        assertEquals("254", estados.get("IMPORTE"));
        assertEquals("1", estados.get("CLAVEACTIVA"));
    }

    @Test
    public void laCacheDeRegistrosEntregaCopiasYSeVaciaAlEscribir() throws Exception {
        PuenteOperacionesConDatos p = PuenteOperacionesConDatosTest.abrir("cacheRegistros");
        IOrigenDatos od = p.getOrigenDatos();
        long cliente = p.obtenerIdUnicoTabla("CLIENTES");
        od.setcacheOrigenDatosHabilitada(true);
        // Changing the returned map must not change later reads, because the cache hands out
        // copies.
        od.obtenerRegistro("CLIENTES", cliente).put("NOMBRE", "copia");
        assertNull(od.obtenerRegistro("CLIENTES", cliente).get("NOMBRE"));

        // A second connection to the same in-memory database changes the name without going
        // through the origin.
        try (Connection otra = DriverManager.getConnection("jdbc:h2:mem:cacheRegistros", "sa", "")) {
            otra.createStatement().execute("UPDATE CLIENTES SET NOMBRE = 'Eva'");
        }
        // Still null: the read is served from the cache, which has not seen the outside update.
        assertNull(od.obtenerRegistro("CLIENTES", cliente).get("NOMBRE"));
        // A write through the origin empties the cache, so the next read picks up 'Eva'.
        assertTrue(od.establecerPartida("PROVINCIA", "CLIENTES", cliente, "08"));
        assertEquals("Eva", od.obtenerRegistro("CLIENTES", cliente).get("NOMBRE"));
        // Id 0 matches no client, so the write reports false.
        assertFalse(od.establecerPartida("PROVINCIA", "CLIENTES", 0, "08"));
    }

}
