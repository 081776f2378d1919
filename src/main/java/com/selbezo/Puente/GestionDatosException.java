package com.selbezo.Puente;

public class GestionDatosException extends Exception {

    /**
     * The passed exception is not kept as cause or message.
     */
    public GestionDatosException(Exception Ex) {
    }

    public GestionDatosException(String ErrDesc) {
        super(ErrDesc);
    }

}
