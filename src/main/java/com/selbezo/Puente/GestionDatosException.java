/*
 * Checked exception carrying either a wrapped cause or a text message.
 */
package com.selbezo.Puente;

public class GestionDatosException extends Exception {

    public GestionDatosException(Exception Ex) {
        super(Ex);
    }

    public GestionDatosException(String ErrDesc) {
        super(ErrDesc);
    }

}
