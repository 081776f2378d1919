/*
 * Checks the static helpers on a flat list that alternates name and value, such as ["A", 1, "B",
 * 2], where each value follows its name.
 */
package com.selbezo.Puente;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DataSourceArrayManagerTest {

    @Test
    public void leeEscribeAñadeYQuitaCampos() {
        ArrayList lista = new ArrayList(Arrays.asList("A", 1, "B", 2));
        // Name lookup ignores case, so "b" finds B and returns 2.
        assertEquals(2, DataSourceArrayManager.dameCampoArrayList(lista, "b"));
        assertTrue(DataSourceArrayManager.escribeCampoArrayList(lista, "A", 5));
        // Writing to a name that is not present returns false and adds nothing.
        assertFalse(DataSourceArrayManager.escribeCampoArrayList(lista, "C", 5));
        assertTrue(DataSourceArrayManager.eliminaCampoArrayList(lista, "A"));
        assertFalse(DataSourceArrayManager.eliminaCampoArrayList(lista, "A"));
        // Removing A drops both its name and its value.
        assertEquals(Arrays.asList("B", 2), lista);

        ArrayList rota = new ArrayList(Arrays.asList(null, 1));
        // A null name makes the lookup fail inside the helper, which returns null and keeps an
        // error text.
        assertNull(DataSourceArrayManager.dameCampoArrayList(rota, "A"));
        assertTrue(DataSourceArrayManager.getLastError().startsWith("indiceCampo : java.lang.NullPointerException"));
        // Reading the last error clears it.
        assertEquals("", DataSourceArrayManager.getLastError());
    }

    @Test
    public void agregarDiceSiAñadio() {
        ArrayList lista = new ArrayList(Arrays.asList("A", 1));
        assertTrue(DataSourceArrayManager.agregarCampoArrayList(lista, "B", 2));
        // "b" is refused because B already exists when case is ignored.
        assertFalse(DataSourceArrayManager.agregarCampoArrayList(lista, "b", 3));
        assertEquals(Arrays.asList("A", 1, "B", 2), lista);
    }

}
