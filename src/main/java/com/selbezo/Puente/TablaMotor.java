/*
 * Node of a tree of tables: each TablaMotor names a data table and its states table, holds data
 * and state values as maps, and keeps three keys printed under the labels ID LOGICO, ID FISICO and
 * IDINF. Children sit in a ListaTablaMotor under Integer positions 0 to count-1, and cerrarTabla,
 * printTree and dameListaTablas all recurse through them in that order. Defaults for missing
 * fields come from the configuration manager fetched from GestorPrincipal at construction, and
 * records are loaded through the IPuenteOperacionesConDatos bridge.
 */
package com.selbezo.Puente;

import com.selbezo.Configuracion.IGestorConfiguracion;
import com.selbezo.Configuracion.RegEntrada;
import com.selbezo.Motor.GestorPrincipal;
import com.selbezo.Utilidades.GestorLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TablaMotor {


	private String nombre;
	private String nombreEstados;
	private String nombreTablaPadre;

	private int nivel;
	private ListaTablaMotor relacionadas;

	// cache
	private long claveActiva;
	/**
	 * claveSuperior receives the parent's claveAccesoADatos in actualizarNodos; all three keys
	 * start at 0 and return to 0 in cerrarTabla.
	 */
	private long claveSuperior;
	private long claveAccesoADatos;

	private IPuenteOperacionesConDatos refPuenteDatos;

	/**
	 * Keyed by field name; the default-filling setters use upper-case names.
	 */
	private HashMap rsDatos = null;	
	private HashMap rsEstados = null;

	private GestorPrincipal gp=null;
	private IGestorConfiguracion gestorConfiguracion = null;

	/**
	 * Every constructor calls comunConstructor first, because it resets the very fields the
	 * constructor then assigns.
	 */
	TablaMotor(GestorPrincipal gp) {
		comunConstructor(gp);
	}
        TablaMotor(String nom, String nomEstados, IPuenteOperacionesConDatos RefDatos,String NombreTablaPadre,GestorPrincipal gp) {
		comunConstructor(gp);
		nombre=nom;
		nombreEstados = nomEstados;
		refPuenteDatos=RefDatos;
                nombreTablaPadre=NombreTablaPadre;
	}

	TablaMotor(String nom, String nomEstados, ListaTablaMotor rel, IPuenteOperacionesConDatos RefDatos,String NombreTablaPadre,GestorPrincipal gp) {
		comunConstructor(gp);
		nombre=nom;
		nombreEstados = nomEstados;
		relacionadas=rel;
		refPuenteDatos=RefDatos;
                nombreTablaPadre=NombreTablaPadre;
	}
	TablaMotor(String nom, String nomEstados, ListaTablaMotor rel, Registro datos, Registro estados, IPuenteOperacionesConDatos RefDatos,String NombreTablaPadre,GestorPrincipal gp) {
		comunConstructor(gp);
		nombre=nom;
		nombreEstados = nomEstados;
		relacionadas=rel;
                refPuenteDatos=RefDatos;
                nombreTablaPadre=NombreTablaPadre;
	}



	/**
	 * Needs a non-null gp, since getClass is called on it at once. Calling it again later clears
	 * names, keys, the bridge and the children, but leaves nivel, rsDatos and rsEstados as they
	 * were.
	 */
	public void comunConstructor(GestorPrincipal gp) {
	this.gp=gp;
	this.gestorConfiguracion = (IGestorConfiguracion)gp.getClass("ClaseGestorConfiguracion");
	
	claveActiva=0;
	claveSuperior=0;
	claveAccesoADatos=0;
	nombre="";
	nombreEstados="";
	refPuenteDatos=null;
        nombreTablaPadre="";
	relacionadas=null;
	}
	
	// Propiedades de acceso a información
	
	public String getNombre() {
		return nombre;
	}

	public String getNombreEstados() {
		return nombreEstados;
	}

	public String getNombreTablaPadre(){
	return nombreTablaPadre;
	}
	
	public int getNivel(){
	return nivel;
	}
	
	public IPuenteOperacionesConDatos getRefPuenteDatos(){
	return refPuenteDatos;
	} 
	
	public ListaTablaMotor getRelacionadas(){
		return relacionadas;
	}

        public void setListaRelacionadas(ListaTablaMotor listaRel) {
            relacionadas=listaRel;
        }
        
	public void setNombre(String nom){
		nombre=nom;
	}

	public void setNombreEstados(String nom){
		nombreEstados = nom;
	}

	public void setNombreTablaPadre(String nom){
		nombreTablaPadre=nom;
	}
	
	public void setNivel(int Nivel){
		nivel=Nivel;
	}
	
	/**
	 * Searches the whole subtree below this node, not just its direct children, because
	 * ListaTablaMotor recurses; relacionadas must be set.
	 */
	public TablaMotor getTablaMotor(String Nombre) {
		return relacionadas.getTablaMotor(Nombre);
	}
	
	public TablaMotor getTablaMotor(Integer i) {
		return relacionadas.getTablaMotor(i);
	}

	/**
	* Devuelve la clave activa de la tabla.
	* @return Entero long
	*/
	public long getClaveActiva() {
		return claveActiva;
	}

	/**
	* Devuelve la clave superior de la tabla.
	* @return Entero long
	*/
	public long getClaveSuperior() {
		return claveSuperior;
	}

	public void setClaveSuperior(long clave) {
		claveSuperior = clave;
	}

	public void setClaveActiva(long clave) {
		claveActiva = clave;
	}

	public void setClaveAccesoADatos(long valor) {
		claveAccesoADatos = valor;
	}
	/**
	* Devuelve la clave de acceso a datos de la tabla.
	* @return Entero long.
	*/
	public long getClaveAccesoADatos() {
		return claveAccesoADatos;
	}

	/**
	* Establece el puente de operaciones con datos.
	* 
	*/
	public void setOrigenDatos(IPuenteOperacionesConDatos origenDat) {
		refPuenteDatos = origenDat;
	}

	public HashMap getRsDatos() {
		return rsDatos;
	}

	public HashMap getRsEstados() {
		return rsEstados;
	}

	public void setRsDatos(HashMap rs) {
		rsDatos = rs;
	}

	/**
	 * Replaces rsDatos, then adds each configured field that is missing from it, upper-cased, with
	 * the configured initial value converted by declared type: Entero to Integer, Doble to Double,
	 * Logico to Boolean, and anything else stored as is. For example, a field EDAD declared Entero
	 * and absent from rs gets new Integer of its initial value, while fields already present keep
	 * their values.
	 */
	public void setRsDatos(HashMap rs,boolean rellenarDatosDefecto) {
		try {
			rsDatos=rs;
			if (rellenarDatosDefecto) {
				ArrayList listaCampos = gestorConfiguracion.getCamposDeTabla(nombre);
				RegEntrada RegEnt=null;
				String TmpStr="";

				if (listaCampos!=null){
					for (int i=0;i<listaCampos.size();i++) {
						String nombreCampo=listaCampos.get(i).toString().toUpperCase();
					
						if (nombreCampo!=null) {
							if (rsDatos.containsKey(nombreCampo)==false) {
								RegEnt = gestorConfiguracion.getEntrada(nombreCampo);						
								TmpStr = RegEnt.getTipoDato();

								if (TmpStr.compareToIgnoreCase("Entero")==0) {
									rsDatos.put(nombreCampo, new Integer(RegEnt.getValorInicial()));
								} else if (TmpStr.compareToIgnoreCase("Doble")==0) {
									rsDatos.put(nombreCampo, new Double(RegEnt.getValorInicial()));
								} else if (TmpStr.compareToIgnoreCase("Logico")==0) {
									rsDatos.put(nombreCampo, new Boolean(RegEnt.getValorInicial()));
								} else {
									rsDatos.put(nombreCampo, RegEnt.getValorInicial());
								}
							}
						}
					}
                }
			
			}
		} catch (Exception e) {
			// Stops at the first failure and only logs it; rsDatos is already replaced, and fields
			// filled before the failure stay.
			mostrarError("setRsDatos",e.toString());
		}
	}

	public void setRsEstados(HashMap rs) {
		rsEstados = rs;
	}

	/**
	 * Fills the map the same way as setRsDatos but with each field's initial state, stored as a
	 * String, so state 2 is put as "2". There is no catch here, so a failing configuration lookup
	 * reaches the caller.
	 */
	public void setRsEstados(HashMap rs, boolean rellenarEstadosDefecto) {
		rsEstados = rs;
		if (rellenarEstadosDefecto) {
			ArrayList listaCampos = gestorConfiguracion.getCamposDeTabla(nombre);
			if (listaCampos!=null){
				for (int i=0;i<listaCampos.size();i++) {
					String nombreCampo = listaCampos.get(i).toString().toUpperCase();
					if (nombreCampo!=null) {
						if (rsEstados.containsKey(nombreCampo)==false) {
							Integer estado = new Integer(gestorConfiguracion.getEntrada(nombreCampo).getEstadoInicial());
							String estadoInicial = ""+estado.intValue();
							rsEstados.put(nombreCampo,estadoInicial);
						}
                    }
				}
			}
		}
	}

        private String ordenTabla(String orden) {
            String res="";
            return res;
        }
        
	/**
	 * Closes the children before this node, depth-first, and clears only the keys and maps; names,
	 * nivel and the child list are kept. Every node reached must have a non-null relacionadas,
	 * since its count() is read without a check.
	 */
	public void cerrarTabla(){

		// Cerramos tablas relacionadas.
		for (int i=0;i<relacionadas.count();i++) {
			TablaMotor TablaAux = (TablaMotor)relacionadas.getTablaMotor(new Integer(i));
			TablaAux.cerrarTabla();
		}
		// Borramos las variables.
		claveSuperior=0;
		claveActiva=0;
		claveAccesoADatos=0;
		rsDatos=null;
		rsEstados=null;
	}

	/**
	 * Refreshes each child from the bridge and then recurses, so the grandchildren take the
	 * child's new physical key as their claveSuperior.
	 */
	private void actualizarNodos() {
		try {
			TablaMotor CTa=this;
			if (CTa.relacionadas!=null) {
				// Actualizamos nodos.
				TablaMotor CTaAux;

				for (int i=0;i<CTa.relacionadas.count();i++) {
					CTaAux = (TablaMotor)CTa.relacionadas.getTablaMotor(new Integer(i));
					CTa.ordenTabla(CTaAux.nombre);
					// The child is closed first because cerrarTabla zeroes the keys that the
					// following lines set.
					CTaAux.cerrarTabla();
					CTaAux.setClaveSuperior(CTa.getClaveAccesoADatos());
					CTaAux.setNombreTablaPadre(CTa.getNombre());

					// When this node has no bridge, the child is only closed and relinked before
					// its own refresh.
					if (refPuenteDatos!=null){	
						CTaAux.setClaveActiva(refPuenteDatos.moveFirst(CTaAux.getNombre()));
						CTaAux.setRsDatos(refPuenteDatos.obtenerRegistroInterno(CTaAux.getNombre()));
						if (CTaAux.getRsDatos()!=null) {
							Object idObj=null;
                                                        if(CTaAux.getRsDatos()!=null){
							idObj=CTaAux.getRsDatos().get("ID");
							}
							if (idObj!=null) {
								// An ID of "42" becomes physical key 42; the states record is
								// loaded only when an ID was found.
								CTaAux.setClaveAccesoADatos(new Long(idObj.toString()).longValue());
								CTaAux.setRsEstados(refPuenteDatos.obtenerRegistroInterno(CTaAux.getNombreEstados()));
							}
						}
					}
					CTaAux.actualizarNodos();
				}
			}
		} catch (Exception e) {
			// Any failure is logged and ends the loop at this level, so the remaining children of
			// this node are left as they were.
			mostrarError("actualizarNodos",e.toString());
		}
	}

	private void mostrarError(String Funcion, String Motivo) {
        GestorLog.mostrarERROR("TablaMotor::" + Funcion + "::" + Motivo);
	}


	/**
	 * Splits a map's toString on commas and sorts the pieces as strings, so the braces stay on the
	 * end pieces: "{B=2, A=1}" gives "[ A=1, {B=2]", because the leading space sorts before '{'.
	 * On failure the input is returned unchanged.
	 */
	private String ordenaCamposParaPrintTree(String campos) {
		try {
			String camp[];

			camp=campos.split(",");
			ArrayList arrCampos= new ArrayList();
			for (int i=0;i<camp.length;i++) {
				arrCampos.add(camp[i]);
			}
			camp=null;
			Collections.sort(arrCampos);
			return arrCampos.toString();
		} catch (Exception Ex){
		}
		return campos;
	}
        
	/**
	 * Builds one text block per node and appends the children's blocks indented three more spaces,
	 * recursing in Integer order over non-null entries.
	 */
	private String prvPrintTree(String tabulado, boolean soloNombreTablas) throws Exception {
		String subrayado = tabulado + " ";
		// The underline has one '=' fewer than the length of "+TABLA     : " plus the name, for
		// example 15 for a three-letter name, and follows tabulado and one space.
		for (int i=0;i<new String("+TABLA     : " + nombre).length()-1;i++) {
			subrayado+="=";
		}
		String CadenaActual="";
                
		CadenaActual+=subrayado+"\n";

		CadenaActual+=tabulado + "+TABLA     : " + this.nombre+"\n";
		CadenaActual+=subrayado + "\n";
		
		CadenaActual+=tabulado + " TABLA EST : " + this.nombreEstados+"\n";
		CadenaActual+=tabulado + " ID FISICO : " + this.claveAccesoADatos+"\n";
		CadenaActual+=tabulado + " ID LOGICO : " + this.claveActiva+"\n";
		CadenaActual+=tabulado + " IDINF     : " + this.claveSuperior+"\n";
		
                // Ordenar los campos del HashMap.
		String cadTmp="Null";
                if (rsDatos!=null) {
					cadTmp=ordenaCamposParaPrintTree(rsDatos.toString());
                }

		CadenaActual+=tabulado + " DATOS     : " + cadTmp + "\n";
		
                // Ordenar los campos del HashMap.
		cadTmp="Null";
                if(rsEstados!=null){
					cadTmp=ordenaCamposParaPrintTree(rsEstados.toString());
		}
               
		CadenaActual+=tabulado + " ESTADOS   : " + cadTmp + "\n";
		// In name-only mode the detailed block is thrown away and replaced by ";name;", so each
		// child's output is appended directly after it.
		if (soloNombreTablas) {
			CadenaActual=";"+this.nombre+";";
		}

		// Sacar los nodos relacionados.
		TablaMotor rel=null;
		if (this.relacionadas!=null) {
			for (int i=0;i<this.relacionadas.count();i++) {
				rel = (TablaMotor)this.relacionadas.getTablaMotor(new Integer(i));
				if (rel!=null) {
					CadenaActual+=rel.prvPrintTree(tabulado + "   ", soloNombreTablas);
				}
			}
			rel=null;
		}
		return CadenaActual;
	}

	/**
	 * Wraps the tree dump between separator lines; on an exception it logs the error and returns
	 * "¡¡¡ERROR!!!" instead.
	 */
	public String printTree() {
		String ret;

                
		try {
			String sep = "//////////////////////////////////////////////////////////\n";
			ret = sep;
			ret+= "INFORMACIÓN NODO :\n";
			ret+= prvPrintTree(" ", false) + "\n";
			ret+=sep;

		} catch (Exception e) {
                    mostrarError("printTree", e.toString());
			ret = "¡¡¡ERROR!!!";
		}
		return ret;
	}

	// obtenemos una lista con los nombres de las tablas separados por el símbolo ";".
	public String dameListaTablas() {
		String res = "";
		try {
			// For example, a root A with children B and C gives ";A;;B;;C;", and an exception
			// gives an empty string.
			res = prvPrintTree("", true);
		} catch (Exception e) {
			mostrarError("dameListaTablas", e.toString());
			res = "";
		}
		return res;
	}

}
