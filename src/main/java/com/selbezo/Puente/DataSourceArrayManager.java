/*
 * Treats a plain ArrayList as a flat record of alternating name and value entries, so ["A", 1,
 * "B", 2] holds the fields A and B. Each public helper locates a field through indiceCampo, which
 * matches names case-insensitively, and then reads, replaces, removes or appends the pair.
 * Failures are caught and return null, false or -1, and the message is kept in a static LastError
 * shared by all callers.
 */
package com.selbezo.Puente;

import java.util.ArrayList;

public class DataSourceArrayManager {

    /**
     * Only the latest failure message is kept; getLastError hands it out once and resets it to
     * empty.
     */
    static private String LastError="";

    public static String getLastError() {
        String Err=LastError;
        LastError="";
        return Err;
    }

    // Devuelve la posición del valor asociado al campo (la siguiente a su nombre), o -1.
    private static int indiceCampo(ArrayList Al,String NombreCampo) {
        try {
            if (Al==null) {return -1;};

            // Steps by two so that only name positions are compared; with the list ["A", 1, "B",
            // 2], "b" matches at index 2 and 3 is returned.
            for (int I=0;I<Al.size();I+=2) {
                if (Al.get(I).toString().compareToIgnoreCase(NombreCampo)==0) {
                    return I+1;
                }
            }
            return -1;

        } catch (Exception Ex) {
            LastError="indiceCampo : "+Ex.toString();
            return -1;
        }
    }

    public static Object dameCampoArrayList(ArrayList Al,String NombreCampo) {
        try {
            if (Al==null) {return null;};

            int Pos=indiceCampo(Al,NombreCampo);
            if (Pos>-1) {
                return Al.get(Pos);
            } else {
                return null;
            }
        } catch (Exception Ex) {
            LastError="dameCampoArrayList : "+Ex.toString();
            return null;
        }
    }

    public static boolean eliminaCampoArrayList(ArrayList Al,String NombreCampo) {
        try {
            if (Al==null) {return false;};

            int Pos=indiceCampo(Al,NombreCampo);
            if (Pos>-1) {
                // The value is removed first so the name stays at Pos-1; removing the name first
                // would shift the value into Pos-1.
                Al.remove(Pos);
                Al.remove(Pos-1);
                return true;
            } else {
                return false;
            }
        } catch (Exception Ex) {
            LastError="eliminaCampoArrayList : "+Ex.toString();
            return false;
        }
    }

    public static boolean escribeCampoArrayList(ArrayList Al,String NombreCampo, Object ValorNuevo) {
        try {
            if (Al==null) {return false;};

            int Pos=indiceCampo(Al,NombreCampo);
            if (Pos>-1) {
                Al.set(Pos,ValorNuevo);
                return true;
            } else {
                return false;
            }
        } catch (Exception Ex) {
            LastError="escribeCampoArrayList : "+Ex.toString();
            return false;
        }
    }

    public static boolean agregarCampoArrayList(ArrayList Al,String NombreCampo, Object ValorNuevo) {
        try {
            if (Al==null) {return false;};

            int Pos=indiceCampo(Al,NombreCampo);
            if (Pos>-1) {//Existe ya!
                return false;
            } else {
                // Appended at the end as a pair, which keeps names on even positions.
                Al.add(NombreCampo);
                Al.add(ValorNuevo);
                return true;
            }
        } catch (Exception Ex) {
            LastError="agregarCampoArrayList : "+Ex.toString();
            return false;
        }
    }

}
