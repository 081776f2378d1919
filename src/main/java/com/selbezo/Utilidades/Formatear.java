package com.selbezo.Utilidades;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Formatear {

    /**
     * El valor redondeado (la mitad hacia arriba) a numDecimales, como texto que new Double lee.
     */
    public static String FormatoDoble(double valor, int numDecimales) {
        // valueOf starts from the double's shortest decimal text, so 2.675 with 2 decimals gives
        // "2.68".
        return BigDecimal.valueOf(valor).setScale(numDecimales, RoundingMode.HALF_UP).toPlainString();
    }

}
