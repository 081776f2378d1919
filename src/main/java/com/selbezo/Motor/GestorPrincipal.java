package com.selbezo.Motor;

import com.selbezo.Configuracion.GestorConfiguracionXml;
import com.selbezo.OrigenDatos.OrigenDatosBD;
import com.selbezo.Utilidades.GestorDatosXml;
import com.selbezo.Utilidades.GestorDatosXmldeOpciones;

import java.util.HashMap;

/**
 * Crea y guarda una instancia de cada clase que se pide por nombre, leyendo la carpeta de
 * configuración.
 */
public class GestorPrincipal {

    private HashMap clases = new HashMap();

    /**
     * All four instances are built here, so the configuration XML files are parsed once, when this
     * object is created.
     */
    public GestorPrincipal(String carpetaConfiguracion) {
        clases.put("ClaseGestorConfiguracion", new GestorConfiguracionXml(carpetaConfiguracion));
        clases.put("ClaseGestorDatosAuxiliares", new GestorDatosXml(carpetaConfiguracion));
        clases.put("ClaseGestorOpciones", new GestorDatosXmldeOpciones(carpetaConfiguracion));
        clases.put("ClaseOrigenDatos", new OrigenDatosBD());
    }

    /**
     * The name must match exactly, case included. An unknown name gives null.
     */
    public Object getClass(String nombreClase) {
        return clases.get(nombreClase);
    }

}
