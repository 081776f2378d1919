/*
 * Checks that the exception keeps the cause it wraps and carries the cause's text in its own
 * message.
 */
package com.selbezo.Puente;

import static org.junit.Assert.*;

import org.junit.Test;

public class GestionDatosExceptionTest {

    @Test
    public void guardaLaExcepcionQueEnvuelve() {
        IllegalStateException causa = new IllegalStateException("sin conexión");
        GestionDatosException Ex = new GestionDatosException(causa);
        assertSame(causa, Ex.getCause());
        assertTrue(Ex.getMessage().contains("sin conexión"));
    }

}
