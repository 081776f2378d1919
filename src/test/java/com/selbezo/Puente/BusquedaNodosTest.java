package com.selbezo.Puente;

import static org.junit.Assert.*;

import org.junit.Test;

public class BusquedaNodosTest {

    @Test
    public void buscaNodosYCaminos() {
        TablaMotor raiz = PuenteOperacionesConDatosTest.abrir("busqueda").getNodoPrincipal();
        BusquedaNodos busqueda = new BusquedaNodos();
        // The search ignores case, but the node keeps its upper-case name.
        assertEquals("LINEAS", busqueda.buscarNodo("lineas", raiz).getNombre());
        assertEquals("PEDIDOS", busqueda.buscarNodo("PEDIDOS", raiz).getNombre());
        assertNull(busqueda.buscarNodo("NADA", raiz));
        // Paths run from the root down, separated by slashes. An unknown name gives an empty
        // string, not null.
        assertEquals("CLIENTES/PEDIDOS/LINEAS", busqueda.buscarPathNodo("LINEAS", raiz));
        assertEquals("CLIENTES/PEDIDOS", busqueda.buscarPathNodo("PEDIDOS", raiz));
        assertEquals("", busqueda.buscarPathNodo("NADA", raiz));
    }

}
