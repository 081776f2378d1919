/*
 * Checks table lookup by name over the CLIENTES/PEDIDOS/LINEAS tree. BusquedaNodos works on the
 * root node of a bridge opened through PuenteOperacionesConDatosTest.abrir: it returns the
 * matching node ignoring case, and it builds the slash-separated path from the root. A hand-built
 * ListaTablaMotor must find a nested table under a sibling.
 */
package com.selbezo.Puente;

import static org.junit.Assert.*;

import com.selbezo.Motor.GestorPrincipal;

import org.junit.Test;

public class BusquedaNodosTest {

    @Test
    public void buscaNodosYCaminos() {
        TablaMotor raiz = PuenteOperacionesConDatosTest.abrir("busqueda").getNodoPrincipal();
        BusquedaNodos busqueda = new BusquedaNodos();
        assertEquals("LINEAS", busqueda.buscarNodo("lineas", raiz).getNombre());
        assertEquals("PEDIDOS", busqueda.buscarNodo("PEDIDOS", raiz).getNombre());
        // An unknown name gives null from buscarNodo, but buscarPathNodo gives the empty string
        // instead.
        assertNull(busqueda.buscarNodo("NADA", raiz));
        assertEquals("CLIENTES/PEDIDOS/LINEAS", busqueda.buscarPathNodo("LINEAS", raiz));
        assertEquals("CLIENTES/PEDIDOS", busqueda.buscarPathNodo("PEDIDOS", raiz));
        assertEquals("", busqueda.buscarPathNodo("NADA", raiz));
    }

    @Test
    public void laBusquedaPorNombreSaltaLasTablasSinRelacionadas() {
        GestorPrincipal gp = new GestorPrincipal("configuracion");
        TablaMotor lineas = new TablaMotor("LINEAS", "LINEAS_EST", null, null, gp);
        TablaMotor pedidos = new TablaMotor("PEDIDOS", "PEDIDOS_EST", new ListaTablaMotor(), null, null, gp);
        pedidos.getRelacionadas().setTablaMotor(lineas, 0);
        ListaTablaMotor lista = new ListaTablaMotor();
        lista.setTablaMotor(pedidos, 0);
        // CLIENTES is built with the constructor that takes no related list, so the name search
        // must handle a table that has nothing beneath it.
        lista.setTablaMotor(new TablaMotor("CLIENTES", "CLIENTES_EST", null, null, gp), 1);
        assertSame(lineas, lista.getTablaMotor("lineas"));
    }

}
