/*
 * Builds the bridge's table tree from copies of the sample configuration files, with one file
 * replaced. The tests then check what was logged and which tables ended up in the tree.
 */
package com.selbezo.Puente;

import static org.junit.Assert.*;

import com.selbezo.Motor.GestorPrincipal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfiguracionDelArbolTest {

    /**
     * Gives each test a fresh folder, so the files in configuration are never overwritten.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /** Lo que se registra al construir el árbol con el ejemplo y un fichero cambiado. */
    private String construir(String bd, String fichero, String contenido, String[] tablas) throws Exception {
        // The three sample files are copied first and one is then overwritten with contenido, so
        // exactly one file differs from the sample.
        for (String nombre : new String[] {"Tablas.xml", "Relacionadas.xml", "Entradas.xml"}) {
            Files.copy(new File("configuracion", nombre).toPath(), new File(carpeta.getRoot(), nombre).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(new File(carpeta.getRoot(), fichero).toPath(), contenido);
        // errores returns what was logged while the lambda ran. The table list leaves the lambda
        // through tablas[0], because a lambda cannot assign a local variable.
        return PuenteOperacionesConDatosTest.errores(() -> {
            PuenteOperacionesConDatos p = new PuenteOperacionesConDatos(new GestorPrincipal(carpeta.getRoot().getPath()),
                    PuenteOperacionesConDatosTest.url(bd), "sa", "");
            p.inicializar();
            // Each table name is wrapped in semicolons, for example ";CLIENTES;;PEDIDOS;;LINEAS;".
            tablas[0] = p.getNodoPrincipal().dameListaTablas();
        });
    }

    @Test
    public void unaTablaConDosPadresDetieneLaConstruccion() throws Exception {
        String[] tablas = new String[1];
        // LINEAS is listed as a child of both CLIENTES and PEDIDOS.
        String log = construir("dosPadres", "Relacionadas.xml", "<Relacionadas>"
                + "<Relacionada IdTabla=\"CLIENTES\" TablaRelacionada=\"PEDIDOS\"/>"
                + "<Relacionada IdTabla=\"CLIENTES\" TablaRelacionada=\"LINEAS\"/>"
                + "<Relacionada IdTabla=\"PEDIDOS\" TablaRelacionada=\"LINEAS\"/></Relacionadas>", tablas);
        assertTrue(log, log.contains("La tabla LINEAS tiene más de una tabla padre"));
        // Even with that error logged, all three tables are still expected in the list, in order.
        assertEquals(";CLIENTES;;PEDIDOS;;LINEAS;", tablas[0]);
    }

    @Test
    public void unNivelQueNoCuadraSoloAvisa() throws Exception {
        String[] tablas = new String[1];
        String log = construir("nivel", "Tablas.xml", "<Tablas>"
                + "<Tabla IdTabla=\"CLIENTES\" TablaEstados=\"CLIENTES_EST\" Nivel=\"0\"/>"
                + "<Tabla IdTabla=\"PEDIDOS\" TablaEstados=\"PEDIDOS_EST\" Nivel=\"1\"/>"
                + "<Tabla IdTabla=\"LINEAS\" TablaEstados=\"LINEAS_EST\" Nivel=\"3\"/></Tablas>", tablas);
        // LINEAS sits under PEDIDOS at level 1, so level 3 should be 2. The mismatch must be the
        // first thing logged, and only as a warning.
        assertTrue(log, log.startsWith("WARNING: La tabla LINEAS deberia tener nivel 2"));
        assertEquals(";CLIENTES;;PEDIDOS;;LINEAS;", tablas[0]);
    }

}
