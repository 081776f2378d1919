package com.selbezo.Puente;

import com.selbezo.Configuracion.IGestorConfiguracion;
import com.selbezo.Configuracion.RegEntrada;
import com.selbezo.Configuracion.RegRelacionada;
import com.selbezo.Configuracion.RegTabla;
import com.selbezo.Motor.GestorPrincipal;
import com.selbezo.OrigenDatos.IOrigenDatos;
import com.selbezo.ProcesadorReglas.PartidaModificada;
import com.selbezo.Utilidades.Formatear;
import com.selbezo.Utilidades.GestorDatosXml;
import com.selbezo.Utilidades.GestorDatosXmldeOpciones;
import com.selbezo.Utilidades.GestorLog;
import com.selbezo.Utilidades.NodoArbol;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * Esta clase implementa el puente de datos por defecto que funciona con una base de datos
 */
public class PuenteOperacionesConDatos implements IPuenteOperacionesConDatos
{
	//Origen de datos, por defecto BBDD
	protected IOrigenDatos 					 origenDatos=null;

	protected TablaMotor 					 nodoPrincipal=null;
	protected IGestorConfiguracion			 gestorXmlConfigManager=null;
	protected HashMap 						 listaPartidasAfectadasEnUnaEjecucion=null;
	protected boolean 						 estamosEjecutandoReglasDelMotor=false;
	protected boolean 						 arbolConstruido=false;
	protected boolean 						 construirConJar=false;
	protected String 						 rutaTablas="";
	protected String 						 rutaRelacionadas="";

	//Cache, definición
	protected ArrayList cacheCambiosPartidaModificadaEnMotor=null;
	protected ArrayList cacheCambiosPartidaModificadaEnMotorOtrasTablas=null;

	protected HashMap 		 listaNodosNoActualizables=null;
	protected BusquedaNodos  BusquedaNodosObj=null;
	protected boolean 		 flagIgnorarRegistrosDeEstados=false;
	protected boolean 		 borradoEstatico=false;
	protected ArrayList 	 flushCacheExceptTable=null;
	protected GestorPrincipal gp=null;

	//Con este flag podemos indicar que no muestre los mensajes en modo consola
	protected boolean modoSilencioso=false;


	//******************************************************************

	/**
	 *
	 */
	public PuenteOperacionesConDatos(GestorPrincipal gp,String RutaBaseDeDatos,String User,String Password)
	{
		this.gp=gp;
		this.modoSilencioso=false;

		comunPuenteOperacionesConDatos();

		//Creamos la lista de parámetros para el contructor de origenDatos.
		ArrayList parametros=new ArrayList();
		parametros.add(User);
		parametros.add(Password);

		//Construimos el objeto origenDatos con un contructor que tiene como parámetros una lista variable
		this.origenDatos.constructor(RutaBaseDeDatos,parametros);
		this.origenDatos.setConfigManager(gestorXmlConfigManager);


		// A failed open is only logged. The object is still constructed with the connection
		// closed.
		if(!abrirConexionOrigenDatos())
		{
			GestorLog.mostrarERROR("No se puede abrir BBDD");
			return;
		}

	}

	/**
	 *
	 */
	public PuenteOperacionesConDatos(GestorPrincipal gp,Object conexionBDDatos)
	{
		this.gp=gp;
		comunPuenteOperacionesConDatos();

		ArrayList parametros=new ArrayList();

		//Con una conexión ya creada no se llama al contructor de origenDatos.
		this.origenDatos.setConfigManager(gestorXmlConfigManager);

		// With an existing connection, the data source constructor is not called.
		if(!abrirConexionOrigenDatos(conexionBDDatos))
		{
			GestorLog.mostrarERROR("No se puede abrir BBDD");
			return;
		}

	}

	/**
	 * Atributos comunes indistintamente de la ruta a la que apunte la base de datos.
	 */
	public void comunPuenteOperacionesConDatos()
	{
		this.BusquedaNodosObj		= new BusquedaNodos();
		// The configuration manager must exist before the data source is created and given it in
		// the constructors.
		this.gestorXmlConfigManager	= (IGestorConfiguracion)gp.getClass("ClaseGestorConfiguracion");
		//Creamos la caché
		this.cacheCambiosPartidaModificadaEnMotor	= new ArrayList();
		this.cacheCambiosPartidaModificadaEnMotorOtrasTablas	= new ArrayList();
		this.flushCacheExceptTable = null;

		this.origenDatos  = (IOrigenDatos)gp.getClass("ClaseOrigenDatos");
	}

	public TablaMotor obtenerNodoPartida(String nombrePartida)
	{
		TablaMotor tAux		=null;

		String 		nombreTabla	=buscarPartidaEnTabla(nombrePartida);
		tAux=BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);

		if(tAux==null)
		{
			return null;
		}

		return tAux;
	}

	public String buscarPartidaEnTabla(String partida)
	{
		RegEntrada 				Ent	=this.gestorXmlConfigManager.getEntrada(partida);
		if (Ent!=null)
			return Ent.getIdTabla();
		else
			return "";
	}
	/**
	 * Devolverá o el tipo de dato integer, double, logico o un string vacío
	 */
	protected Object obtenerTipoDatoPartida(String partida)
	{
		RegEntrada Ent= this.gestorXmlConfigManager.getEntrada(partida);
		if (Ent!=null)
		{
			String tipo = Ent.getTipoDato();
			// The type is compared without regard to case. Unknown types fall back to an empty
			// String, and a missing entry gives null.
			if (tipo.compareToIgnoreCase("Doble")==0)
				return new Double(  0.0 );
			else
			if (tipo.compareToIgnoreCase("Logico")==0)
				return new Boolean( false );
			else
			if (tipo.compareToIgnoreCase("Entero")==0)
				return new Integer( 0 );
			else
				return new String();

		}
		return null;
	}


	/**
	 *
	 */
	protected Object obtenerValorInicialPartida(String partida) throws Exception
	{
		try
		{
			RegEntrada ent  =this.gestorXmlConfigManager.getEntrada(partida);

			// Any failure, including a missing entry, is reported as a single exception naming the
			// field.
			if(ent.getTipoDato().compareToIgnoreCase("ENTERO")==0)
				return new Integer(ent.getValorInicial());
			else if(ent.getTipoDato().compareToIgnoreCase("DOBLE")==0)
				return new Double(ent.getValorInicial());
			else if(ent.getTipoDato().compareToIgnoreCase("LOGICO")==0)
				return new Boolean(ent.getValorInicial());
			else
				return ent.getValorInicial().toString();
		}
		catch (Exception Ex)
		{
			throw new Exception("Imposible obtener valor inicial de "+partida);
		}
	}

	/**
	 * Se le pasa el nombre de la partida y un string con un valor
	 * El tipo de dato lo saco en este método del XML y lo devuelvo en un Object
	 */
	protected Object obtenerDatoPartidaCreadoSegunSuValorString(String partida, String valorEnString)
	{
		RegEntrada Ent= this.gestorXmlConfigManager.getEntrada(partida);
		if (Ent!=null)
		{
			if (Ent.getTipoDato().compareToIgnoreCase("Doble")==0)
				return new Double( valorEnString );
			else
			if (Ent.getTipoDato().compareToIgnoreCase("Logico")==0)
				return new Boolean( valorEnString );
			else
			if (Ent.getTipoDato().compareToIgnoreCase("Entero")==0)
				return new Integer( valorEnString );
			else
				return new String( valorEnString );

		}
		return null;
	}

	/**
	 * Método que devuelve el estado por defecto de una partida que
	 * no tiene su datos auxiliar asociado.
	 *
	 * @param (String) Partida: Nombre de la partida.
	 * @return (Integer)  Estado por defecto
	 *
	 * 255 habilitada 254 deshabilitada
	 *
	 */
	protected int obtenerEstadoDefectoPartida(String partida)
	{
		// Without a configuration entry the field is treated as enabled (255).
		int 	  estadoDevolver = 255;

		RegEntrada Ent= this.gestorXmlConfigManager.getEntrada(partida);
		if (Ent!=null)
			estadoDevolver=Ent.getEstadoInicial();

		return estadoDevolver;
	}


	/**
	 *
	 */
	public Object obtenerDatoPartida(String Partida)
	{
		try
		{
			Object resultado   =null;
			resultado = obtenerTipoDatoPartida(Partida);

			//Obtenemos el nodo ....
			TablaMotor NodoAux = obtenerNodoPartida(Partida);
			if (NodoAux!=null)
			{
				//Lo necesitamos para saber el tipo de datos que necesita manejar
				Object aux = obtenerDatoDelOrigenSegunSuTipoDato(Partida,NodoAux,resultado);
				if (aux!=null)
					return aux;
				else
					return resultado;
			}
			else
				return null;
		}
		catch(Exception Ex)
		{
			mostrarError("obtenerPartida("+Partida+")",Ex.toString());
			return null;
		}
	}

	/**
	 *
	 */
	protected Object obtenerDatoDelOrigenSegunSuTipoDato(String Partida, TablaMotor NodoAux, Object resultado)
	{
		// This dispatches on the runtime class of the default built by obtenerTipoDatoPartida. Any
		// other class gives null.
		String tipo=resultado.getClass().toString();
		if (tipo.compareTo("class java.lang.Double")==0)
			return obtenerDatoDelOrigenSegunSuTipoDato(Partida,NodoAux,(Double)resultado);
		else
		if (tipo.compareTo("class java.lang.Boolean")==0)
			return obtenerDatoDelOrigenSegunSuTipoDato(Partida,NodoAux,(Boolean)resultado);
		else
		if (tipo.compareTo("class java.lang.Integer")==0)
			return obtenerDatoDelOrigenSegunSuTipoDato(Partida,NodoAux,(Integer)resultado);
		else
		if (tipo.compareTo("class java.lang.String")==0)
			return obtenerDatoDelOrigenSegunSuTipoDato(Partida,NodoAux,(String)resultado);
		else
			return null;
	}

	/**
	 *
	 */
	protected Integer obtenerDatoDelOrigenSegunSuTipoDato(String Partida,TablaMotor NodoAux,Integer resultado)
	{
		// The cached node value is tried first. The data source is only queried when
		// obtenerPartidaPrivado returns null, which happens only on an error.
		Object Res=obtenerPartidaPrivado(Partida);
		if (Res != null)
			return new Integer(Res.toString());
		return origenDatos.obtenerPartidaInteger(Partida,NodoAux.getNombre(),NodoAux.getClaveAccesoADatos());
	}

	/**
	 *
	 */
	protected Double obtenerDatoDelOrigenSegunSuTipoDato(String Partida,TablaMotor NodoAux,Double resultado)
	{
		Object Res=obtenerPartidaPrivado(Partida);
		if (Res != null)
			return new Double(Res.toString());

  		return this.origenDatos.obtenerPartidaDouble(Partida,NodoAux.getNombre(),NodoAux.getClaveAccesoADatos());
	}

	/**
	 *
	 */
	protected String obtenerDatoDelOrigenSegunSuTipoDato(String Partida,TablaMotor NodoAux,String resultado)
	{
		Object Res=obtenerPartidaPrivado(Partida);
		if (Res != null)
			return Res.toString();
		return this.origenDatos.obtenerPartidaString(Partida,NodoAux.getNombre(),NodoAux.getClaveAccesoADatos());
	}

	/**
	 *
	 */
	protected Boolean obtenerDatoDelOrigenSegunSuTipoDato(String Partida,TablaMotor NodoAux,Boolean resultado)
	{
		Object Res=obtenerPartidaPrivado(Partida);
		if (Res != null)
			return new Boolean(Res.toString());
		return this.origenDatos.obtenerPartidaBoolean(Partida,NodoAux.getNombre(),NodoAux.getClaveAccesoADatos());
	}

	/**
	 *
	 */
	@SuppressWarnings("deprecation")
	public boolean establecerPartida(TablaMotor tAux,String nombrePartida,Object valor,Object ValorAnterior)
	{
		boolean					heConseguidoEstablecer	=false;

		try
		{
			// Names are upper-cased because the rsDatos and rsEstados keys are stored in upper
			// case.
			nombrePartida=nombrePartida.toUpperCase();

			PartidaModificada	partida;
			partida=null;

			RegEntrada 				entrada	=this.gestorXmlConfigManager.getEntrada(nombrePartida);
			String 					s		=entrada.getTipoDato();
			Object 					valorEstablecido=null;
			Object                  valorEnTablasMotor=null;

			//Obtenemos el valor cacheado en la tabla motor
			if(tAux.getRsDatos()!=null)
				valorEnTablasMotor=tAux.getRsDatos().get(nombrePartida);

			//Al abrir la aplicación por primera vez el rsDatos puede estar nulo.
			if ( valorEnTablasMotor==null)
				valorEnTablasMotor=ValorAnterior;

			if(s.compareToIgnoreCase("Doble")==0)
			{
				// The previous value is converted to the field's type, so PartidaModificada and
				// the rollback log hold a Double, Integer or Boolean and not the raw text.
				if(ValorAnterior.getClass().getName().compareToIgnoreCase(java.lang.Double.class.getName())!=0)
				{
					ValorAnterior=new Double(ValorAnterior.toString());
				}

				valorEstablecido = new Double(valor.toString());
				// The value is rounded to the field's configured number of decimals before it is
				// stored and cached.
				valorEstablecido= new Double(com.selbezo.Utilidades.Formatear.FormatoDoble(((Double)valorEstablecido).doubleValue(),entrada.getNumDecimales()));
				heConseguidoEstablecer = this.origenDatos.establecerPartida(nombrePartida,tAux.getNombre(),tAux.getClaveAccesoADatos(),((Double)valorEstablecido).doubleValue());
			}
			else if(s.compareToIgnoreCase("Entero")==0)
			{
				if(ValorAnterior.getClass().getName().compareToIgnoreCase(java.lang.Integer.class.getName())!=0)
				{
					ValorAnterior=new Integer(ValorAnterior.toString());
				}

				// Integers are parsed through Double, so "3.7" is stored as 3 (truncated), and "3"
				// or "3.0" are both accepted.
				valorEstablecido = new Integer(new Double(valor.toString()).intValue());
				heConseguidoEstablecer = this.origenDatos.establecerPartida(nombrePartida,tAux.getNombre(),tAux.getClaveAccesoADatos(),((Integer)valorEstablecido).intValue());
			}
			else if(s.compareToIgnoreCase("Logico")==0)
			{
				if(ValorAnterior.getClass().getName().compareToIgnoreCase(java.lang.Boolean.class.getName())!=0)
				{
					ValorAnterior=new Boolean(ValorAnterior.toString());
				}

				valorEstablecido = new Boolean(valor.toString());
				heConseguidoEstablecer = this.origenDatos.establecerPartida(nombrePartida,tAux.getNombre(),tAux.getClaveAccesoADatos(),((Boolean)valorEstablecido).booleanValue());
			}
			else if(s.compareToIgnoreCase("Cadena")==0)
			{
				valorEstablecido = valor;
				heConseguidoEstablecer = this.origenDatos.establecerPartida(nombrePartida,tAux.getNombre(),tAux.getClaveAccesoADatos(),valorEstablecido.toString());

			}
			else
			{
				valorEstablecido = valor;
				heConseguidoEstablecer = this.origenDatos.establecerPartida(nombrePartida,tAux.getNombre(),tAux.getClaveAccesoADatos(),valor);
			}

			if(heConseguidoEstablecer)
			{
				//Añadir a las pendientes de confirmar
				if(this.estamosEjecutandoReglasDelMotor)
				{
					if(this.listaPartidasAfectadasEnUnaEjecucion!=null)
					{
						partida=(PartidaModificada)(this.listaPartidasAfectadasEnUnaEjecucion.get(nombrePartida));
						if(partida==null)
							partida=new PartidaModificada(nombrePartida,ValorAnterior,valorEstablecido);
						else
						{
							partida.setValorAnterior(ValorAnterior);
							partida.setValorPosterior(valorEstablecido);
						}
					}

					// When the affected list exists but partida stays null, a null entry is put
					// into the list.
					this.añadirPartidaAListaAfectadasEnUnaEjecucion(nombrePartida,partida);
				}
				//Actualizamos la cache
				cacheAddPartida(tAux,nombrePartida,false,valorEstablecido,ValorAnterior);
			}

			return heConseguidoEstablecer;
		}
		catch(Exception Ex)
		{
			mostrarError("establecerPartida("+nombrePartida+")",Ex.toString());
			return heConseguidoEstablecer;
		}

	}

	/**
	 *
	 */
	public boolean establecerPartida(String nombrePartida,Object valor,Object ValorAnterior)
	{
		try
		{
			TablaMotor	tAux=obtenerNodoPartida(nombrePartida);

			if(tAux==null)
				return false;

			return establecerPartida(tAux,nombrePartida,valor,ValorAnterior);
		}
		catch(Exception Ex)
		{
			mostrarError("establecerPartida("+nombrePartida+")",Ex.toString());
			return false;
		}
	}

	/**
	 *
	 */
	public boolean establecerPartida(String nombrePartida, Object valor)
	{
		try
		{
			TablaMotor	tAux=obtenerNodoPartida(nombrePartida);

			if(tAux==null)
				return false;

			//Obtenemos el valor anterior de la partida
			Object ValorAnterior=this.obtenerPartida(nombrePartida);

			return  establecerPartida(tAux,nombrePartida,valor,ValorAnterior);
		}
		catch(Exception Ex)
		{
			mostrarError("establecerPartida("+nombrePartida+")",Ex.toString());
			return false;
		}
	}

	/**
	 *
	 */
	public Object obtenerDestino(String sDestino)
	{
		Object val;

		if (sDestino==null)
			return "";

		// "VALI" is never looked up and yields "".
		if (sDestino.compareTo("VALI")==0)
			return "";

		TablaMotor nodo= this.obtenerNodoPartida(sDestino);
		if (nodo==null)
			return "";
		val=this.origenDatos.obtenerPartida(sDestino, nodo.getNombre(), nodo.getClaveAccesoADatos());
		if (val!=null)
			return val;
		else
			return "";

	}

	/**
	 *
	 */
	public boolean establecerEstadoPartida(String sPartida, int TipoEstado, boolean bEstado)
	{
		try
		{
			if (TipoEstado==1)
			{
				// Only TipoEstado 1 is handled: true maps to 255 (enabled) and false to 254
				// (disabled). Any other type returns false.
				int estPartida=254;
				if (bEstado)
					estPartida=255;

				return establecerEstado (sPartida,estPartida);
			}
			else
				return false;

		}
		catch (Exception Ex)
		{
			mostrarError("establecerEstadoPartida("+sPartida+")",Ex.toString());
			return false;
		}
	}

	/**
	 *
	 */
	public boolean establecerEstado(String nombrePartida,int estado)
	{
		TablaMotor				tAux;
		boolean					heConseguidoEstablecer;
		PartidaModificada		partida;
		int 					ValorAnterior;

		heConseguidoEstablecer	=false;

		try
		{
			partida=null;
			nombrePartida=nombrePartida.toUpperCase();

			tAux=obtenerNodoPartida(nombrePartida);
			ValorAnterior=0;

			if(tAux!=null)
			{
				ValorAnterior = this.obtenerEstadoPartida(nombrePartida);

				//¿Hay cambio realmente?
				if(ValorAnterior==estado)
					return true;

				// States are written to the node's state table, not its data table, with the same
				// physical id.
				heConseguidoEstablecer = this.origenDatos.establecerPartida(nombrePartida,buscarTablaEstados(tAux.getNombre()),tAux.getClaveAccesoADatos(),estado);

				//Lo cacheamos
				if (heConseguidoEstablecer)
					cacheAddPartida(tAux,nombrePartida,true,new Integer(estado),new Integer(ValorAnterior));

			}

			//Se necesita para comprobar los estados inhibidores en una ejecución.
			if(heConseguidoEstablecer)
			{
				if(this.estamosEjecutandoReglasDelMotor)
				{
					partida=(PartidaModificada)(this.listaPartidasAfectadasEnUnaEjecucion.get(nombrePartida));
					if(partida==null)
						partida=new PartidaModificada(nombrePartida,ValorAnterior,estado);
					else
					{
						partida.setEstadoAnterior(ValorAnterior);
						partida.setEstadoPosterior(estado);
					}

					this.añadirPartidaAListaAfectadasEnUnaEjecucion(nombrePartida,partida);
				}
			}

			return heConseguidoEstablecer;
		}
		catch(Exception Ex)
		{
			mostrarError("establecerEstado("+nombrePartida+")",Ex.toString());
			return heConseguidoEstablecer;
		}
	}

	/**
	 *
	 */
	public int obtenerDatoEstadoPartida(String nombrePartida)
	{
		TablaMotor 	tAux;

		try
		{

			tAux=obtenerNodoPartida(nombrePartida);

			if(tAux!=null)
			{
				String tablaEst=buscarTablaEstados(tAux.getNombre());

				if(tablaEst.trim().length()!=0)
				{
					Object Res=null;
					HashMap Arr=tAux.getRsEstados();
					if(Arr!=null){
						// The cached state wins. Without one, the configured initial state is
						// used, and only when the table has a state table.
						Res=Arr.get(nombrePartida.toUpperCase());
						if(Res!=null)
							return new Integer(Res.toString());
					}

					if (Res!=null)
						return new Integer( Res.toString());
					else
						return this.gestorXmlConfigManager.getEntrada(nombrePartida).getEstadoInicial();

				}

			}

			return 0;
		}
		catch (Exception Ex)
		{
			mostrarError("obtenerDatoEstadoPartida("+nombrePartida+")",Ex.toString());
			return 0;
		}

	}

	/**
	 *
	 */
	protected String buscarTablaEstados(String nombreTabla)
	{
		RegTabla RT=this.gestorXmlConfigManager.getTabla(nombreTabla);
		if(RT!=null)
			return RT.getTablaEstados();
		return "";
	}
	/**
	 *
	 */
	public boolean actualizarRs(String nombrePartida)
	{
		try
		{
			TablaMotor tAux=obtenerNodoPartida(nombrePartida);

			if (tAux!=null)
			{

				// Fields of a child table are refreshed from the parent node, so the parent and
				// its whole branch are reloaded.
				if(tAux.getNivel()!=0)
				{
					String nombrePadre=tAux.getNombreTablaPadre();
					tAux=BusquedaNodosObj.buscarNodo(nombrePadre,this.nodoPrincipal);
				}

				if (tAux!=null)
					refrescarRegistrosTablasSinCambiarClaves(tAux);
			}

			return true;
		}
		catch(Exception Ex)
		{
			return false;
		}

	}
	/**
	 *
	 */
	public TablaMotor obtenerNodoTabla(String nombreTabla)
	{
		TablaMotor nodo=null;

		nodo=BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);

		if (nodo!=null)
			return nodo;
		else
			return null;
	}
	/**
	 * Necesito refrescar:
	 * 1.-Las tablas relacionadas.
	 * 2.-Los rsRegistros de las tablas relacionadas.
	 * 3.-Se va actualizar los idPadre de las tablas relacionadas de forma relativa por cada
	 * una de las tablas relacionadas de Tabla.
	 */
	protected void actualizarPunterosTablas(TablaMotor nodo)
	{
		//Actualizamos los nodos hijos
		recorrerNodosHijos(nodo);
	}

	/**
	 *
	 */
	protected boolean refrescarRegistrosTablasSinCambiarClaves(TablaMotor nodo)
	{
		try
		{
				// The node keeps its active position and only its row content is reloaded.
				HashMap regAux = obtenerRegistroFiltrado(nodo,nodo.getClaveActiva());

				if(regAux!=null)
				{
					nodo.setRsDatos(regAux);
					//Necesitamos verificar el dato antes de subir
					if(nodo.getRsDatos() != null)
					{
							//Bucle para, una vez hecho el refresco, hacer los refrescos de los hijos de Nodo
							if(nodo.getRelacionadas()!=null)
							{
								TablaMotor CTaAux = null; //Auxiliar

								for(int i=0; i<nodo.getRelacionadas().count(); i++)
								{
									CTaAux= nodo.getRelacionadas().getTablaMotor(new Integer(i));
									// Only children positioned on a record are refreshed. Children
									// with active key 0 are skipped.
									if (CTaAux.getClaveActiva()!=0)
										//Aplicamos el recursivo hasta tocar las hojas
										refrescarRegistrosTablasSinCambiarClaves(CTaAux);
								}
							}

							obtenerRsEstados(nodo,"MoveRegistro");
					}
				}
				return true;
		}
		catch(Exception Ex)
		{
			return false;
		}
	}

	/**
	 *
	 */
	public void recorrerNodosHijos(TablaMotor nodo)
	{
		TablaMotor CTaAux=null;
		try
		{
			if (nodo.getRelacionadas()!=null)
			{
				for(int i=0; i<nodo.getRelacionadas().count(); i++)
				{ //Recorremos los nodos hijos
					CTaAux=(TablaMotor)nodo.getRelacionadas().getTablaMotor(new Integer(i));

					// Nodes in listaNodosNoActualizables were positioned directly by moveIdFisico
					// and must not be reset to their first record.
					if(this.listaNodosNoActualizables!=null)
					{
						if(this.listaNodosNoActualizables.get(CTaAux.getNombre())==null)
							actualizarNodo(CTaAux,nodo);
					}
					else
						actualizarNodo(CTaAux,nodo);

				}
			}

		}
		catch(Exception Ex)
		{
			mostrarError("recorrerNodosHijos",Ex.toString());
		}

	}

	/**
	 *
	 */
	protected void actualizarNodo(TablaMotor CTaAux,TablaMotor nodo)
	{
		// A child is closed and re-keyed to the parent's physical id before it is moved to its
		// first record under that parent.
		CTaAux.cerrarTabla();

		CTaAux.setClaveSuperior(nodo.getClaveAccesoADatos());
		if(nodo.getRefPuenteDatos()!=null)
		{
			//Posicionamos el hijo en su primer registro
			this.moveFirst(CTaAux.getNombre());
		}
	}
	/**
	 * Dejamos la información de la tabla motor como estaba.
	 * Fijamos los campos clave a 0 y el objeto rs debe venir nulo el
	 * chequeo se debe de hacer en el motor. Esta operacion se
	 * ejecutara si no hay padre o llamado a moveXXX y no hay
	 * registro seleccionado para ninguna de las tablas.
	 */
	protected boolean limpiarNodoMotor(TablaMotor tabla)
	{
		try
		{

			// Both keys set to 0 mean "no record". The move methods return 0 in this state.
			tabla.setClaveAccesoADatos(0);
			tabla.setClaveActiva(0);
			tabla.setRsDatos(null);
			tabla.setRsEstados(null);
			return true;
		}
		catch(Exception Ex)
		{
			mostrarError("limpiarNodoMotor",Ex.toString());
			return false;
		}
	}

	/**
	 * Devuelve el ID del registro o 0 si no se puede obtener del HashMap.
	 */
	protected long getIdFisicoFromHashMap(HashMap hm)
	{
		try
		{
			// Any missing or unreadable ID yields 0, which callers treat as no record.
			return new Long(hm.get("ID").toString()).longValue();
		}
		catch(Exception Ex)
		{
			return 0;
		}
	}

	/**
	 * Se posiciona en el primer registro de la tabla. Devuelve la clave activa o 0.
	 */
	public long moveFirst(String nombreTabla)
	{
		try
		{

			TablaMotor tAux = obtenerNodoTabla(nombreTabla);

			if(tAux!=null)
			{
				long registros = origenDatos.recordCount(nombreTabla,tAux.getClaveSuperior());

				if (registros==0)
				{
					limpiarNodoMotor(tAux);
					return 0;
				}

				//Evitamos que se ejecute un SQL si ya estamos en el primer registro.
				if (tAux.getClaveActiva()!=1)
				{
					// -1 is passed as the position to fetch the first record.
					HashMap regAux = obtenerRegistroFiltrado(tAux,-1);

					if(regAux!=null)
					{
						//Podemos o no encontrar el idfisico ...
						long lAux = getIdFisicoFromHashMap(regAux);

						// A record without a readable ID gives 0 from getIdFisicoFromHashMap, and
						// the node is left unchanged.
						if(lAux!=0)
						{
							tAux.setClaveAccesoADatos(lAux);
							tAux.setClaveActiva(1);
							tAux.setRsDatos(regAux);

							if (tAux.getRsDatos()!=null)
							{
								//Actualizamos los hijos
								actualizarPunterosTablas(tAux);
								//obtenemos las partidas de estado de la tabla de estados y asociado al registro activo
								this.obtenerRsEstados(tAux,"MoveRegistro");
								return tAux.getClaveActiva();
							}
							else
								throw new Exception("Se ha posicionado mal en el método moveFirst");
						}
						else
							return 0;
					}
					else
						return 0;
				}
				else
					return tAux.getClaveActiva();
			}

			return 0;

		}
		catch(Exception Ex)
		{
			mostrarError("moveFirst",Ex.toString());
			return 0;
		}
	}

	/**
	 * Desplaza la clave activa idKey posiciones. Fuera de los límites de la tabla
	 * se devuelve la clave activa sin moverse.
	 */
	public long move(String nombreTabla, long idKey)
	{
		try
		{

			TablaMotor tAux= obtenerNodoTabla(nombreTabla);

			if(tAux!=null)
			{
				long registros = origenDatos.recordCount(nombreTabla,tAux.getClaveSuperior());

				//Si estamos fuera de limites de registros nos vamos a la clave activa ...
				if (registros==0 || idKey+tAux.getClaveActiva()>registros || tAux.getClaveActiva()+idKey<=0)
				{
					// Only an empty table clears the node. An out-of-range move keeps the current
					// record.
					if (registros==0)
						limpiarNodoMotor(tAux);
					return tAux.getClaveActiva();
				}

				//Obtenemos el registro donde hacemos el movimiento.
				HashMap regAux=obtenerRegistroFiltrado(tAux,tAux.getClaveActiva()+idKey);
				if(regAux!=null)
				{
					Long lAux = new Long(regAux.get("ID").toString());

					if(lAux.longValue()!=0)
					{
						tAux.setClaveAccesoADatos(lAux.longValue());
						tAux.setClaveActiva(tAux.getClaveActiva()+idKey);
						tAux.setRsDatos(regAux);

						if (tAux.getRsDatos()!=null)
						{
								//Actualizamos los hijos
								actualizarPunterosTablas(tAux);
								//obtenemos las partidas de estado de la tabla de estados y asociado al registro activo
								this.obtenerRsEstados(tAux,"MoveRegistro");
								return tAux.getClaveActiva();
						}
						else
							throw new Exception("Se ha posicionado mal en el método move");
					}
					else
						return 0;
				}
				else
					return 0;

			}
			else
				return 0;

		}
		catch(Exception Ex)
		{
			mostrarError("move",Ex.toString());
			return 0;
		}
	}

	/**
	 */
	protected long move(String nombreTabla)
	{
		try
		{
			TablaMotor tAux= obtenerNodoTabla(nombreTabla);

			if(tAux!=null)
				return move(tAux.getNombre(),tAux.getClaveActiva());

			return 0;

		}
		catch(Exception Ex)
		{
			return 0;
		}
	}

	/**
	 *
	 */
	public long moveNext(String nombreTabla)
	{
		try
		{
			TablaMotor tAux = obtenerNodoTabla(nombreTabla);

			if (tAux != null)
			{
				long registros = origenDatos.recordCount(nombreTabla, tAux.getClaveSuperior());

				if (registros==0)
				{
					limpiarNodoMotor(tAux);
					return 0;
				}

				//Si estamos en la ultima posicion no operamos
				if (tAux.getClaveActiva()==registros)
					return tAux.getClaveActiva();

				HashMap regAux = obtenerRegistroFiltrado(tAux,tAux.getClaveActiva()+1);


				if(regAux!=null)
				{
					//Podemos o no encontrar el idfisico ...
					Long lAux = new Long(regAux.get("ID").toString());

					if(lAux.longValue()!=0)
					{
						tAux.setClaveAccesoADatos(lAux.longValue());
						tAux.setClaveActiva(tAux.getClaveActiva()+1);
						tAux.setRsDatos(regAux);

						if (tAux.getRsDatos()!=null)
						{
								actualizarPunterosTablas(tAux);
								//obtenemos las partidas de estado de la tabla de estados y asociado al registro activo
								this.obtenerRsEstados(tAux,"MoveRegistro");
								return tAux.getClaveActiva();
						}
						else
							throw new Exception("Se ha posicionado mal en el método moveNext");
					}
					else
						return 0;
				}
				else
					return 0;

			}
			else
				return 0;

		}
		catch(Exception Ex)
		{
			mostrarError("moveNext",Ex.toString());
			return 0;
		}
	}

	/**
	 *
	 */
	public long moveLast(String nombreTabla)
	{
		try
		{

			TablaMotor tAux = obtenerNodoTabla(nombreTabla);

			if (tAux != null)
			{
				Long   AuxId;
				HashMap regAux;

				long contador = origenDatos.recordCount(nombreTabla, tAux.getClaveSuperior());

				if (contador==0)
				{
					limpiarNodoMotor(tAux);
					return 0;
				}

				if (tAux.getClaveActiva()==contador)
					return tAux.getClaveActiva();

				//Realizamos el filtro para obtener el rs y la id.
				regAux=obtenerRegistroFiltrado(tAux,-2);

				if (regAux!=null)
				{
					AuxId = new Long(regAux.get("ID").toString());

					if (AuxId.longValue()!=0)
					{
						tAux.setClaveAccesoADatos(AuxId.longValue());
						tAux.setClaveActiva(contador);
						tAux.setRsDatos(regAux);

						if (tAux.getRsDatos()!=null)
						{
								actualizarPunterosTablas(tAux);
								//obtenemos las partidas de estado de la tabla de estados y asociado al registro activo
								this.obtenerRsEstados(tAux,"MoveRegistro");
								return tAux.getClaveActiva();
						}
						else
							throw new Exception("Se ha posicionado mal en el método moveLast");
					}
					else
						return 0;
				}
				else
					return 0;
			}
			else
				return 0;
		}
		catch(Exception Ex)
		{
			mostrarError("moveLast",Ex.toString());
			return 0;
		}
	}

	/**
	 *
	 */
	public long movePrevious(String nombreTabla)
	{
		try
		{

			TablaMotor tAux=obtenerNodoTabla(nombreTabla);

			if (tAux != null)
			{
				//Retornaremos 0 o el valor del ID del registro activo encontrado.
				Long  AuxId;


				long contador=origenDatos.recordCount(nombreTabla,tAux.getClaveSuperior());

				if (contador==0)
				{
					limpiarNodoMotor(tAux);
					return 0;
				}

				//En el primer registro no hay anterior
				if (tAux.getClaveActiva()<=1)
					return tAux.getClaveActiva();

				HashMap regAux = obtenerRegistroFiltrado(tAux,tAux.getClaveActiva()-1);

				if (regAux!=null)
				{
					AuxId=new Long(regAux.get("ID").toString());

					if (AuxId.longValue()!=0)
					{
						tAux.setClaveAccesoADatos(AuxId.longValue());
						tAux.setClaveActiva(tAux.getClaveActiva()-1);
						tAux.setRsDatos(regAux);

						if (tAux.getRsDatos()!=null)
						{
								//Actualizamos los hijos
								actualizarPunterosTablas(tAux);
								//obtenemos las partidas de estado de la tabla de estados y asociado al registro activo
								this.obtenerRsEstados(tAux,"MoveRegistro");
								return tAux.getClaveActiva();
						}
						else
							throw new Exception("Se ha posicionado mal en el método movePrevious");
					}
					else
						return 0;
				}
				else
					return 0;
			}
			else
				return 0;
		}
		catch(Exception Ex)
		{
			mostrarError("movePrevious",Ex.toString());
			return 0;
		}
	}

	/**
	 *
	 */
	protected HashMap obtenerRegistroFiltrado(TablaMotor tabla,long posFiltro)
	{
			return origenDatos.obtenerRegistro_FiltroEnPosicion( tabla.getNombre(), tabla.getClaveSuperior(), posFiltro);
	}

	/**
	 *
	 */
	public long recordCount(String nombreTabla)
	{
		TablaMotor tAux;
		tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
		if (tAux==null)
			return 0;
		else
			return origenDatos.recordCount(nombreTabla,tAux.getClaveSuperior());
	}

	/**
	 * Devuelve true si la clave activa de la tabla es la primera.
	 */
	public boolean bof(String nombreTabla,long idPadre,long idActual)
	    {
	    	TablaMotor tAux;
	    	long numRegistros;

			tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
			if (tAux==null)
				return false;

			numRegistros=origenDatos.recordCount(nombreTabla,tAux.getClaveSuperior());

			// Only the active key decides: position 1 is the beginning. The record count is read
			// but does not affect the result.
			if (tAux.getClaveActiva()==1)
				return true;
			else
				return false;
	    }

	/**
	 *
	 */
	public boolean eof(String nombreTabla,long idPadre,long idActual)
	{
	    	TablaMotor tAux;
	    	long numRegistros;

			tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
			if (tAux==null)
				return true;

			numRegistros=origenDatos.recordCount(nombreTabla,tAux.getClaveSuperior());

			// A missing table counts as at the end.
			if (numRegistros==tAux.getClaveActiva())
				return true;
			else
				return false;

	}

    /**
     * Esta orden obtiene los rsEstados de un registro y lo almacena en el objeto TablaMotor
     */
    protected boolean obtenerRsEstados(TablaMotor tAux,String AccionAEjecutar)
    {
		//Si estamos en modo de borrar registros entonces deshabilitamos el registros de estados
		if (this.flagIgnorarRegistrosDeEstados)
			return true;

		// A state row is only created when the state table differs from the data table. Otherwise
		// the data row just added also serves as the state row.
		if (AccionAEjecutar.compareToIgnoreCase("AñadirRegistro")==0)
		{
				//Evitamos crear la tabla estados cuando coincide con la de datos
				if (tAux.getNombreEstados().compareToIgnoreCase(tAux.getNombre())!=0)
				{
					this.origenDatos.añadirRegistro(tAux.getNombreEstados(),tAux.getClaveSuperior());
				}

				HashMap 	Campos = new HashMap();
				Campos.put("ID",String.valueOf(tAux.getClaveAccesoADatos()));

				//Colocamos el puntero del rsEstados provisional. Creado ad-hoc
				tAux.setRsEstados(Campos,true);

				//Si no se ha podido fijar el registro provisional se obtiene del origen de datos.
				if (tAux.getRsEstados()==null)
				{
					// The state-record flag is set only around the fetch from the state table and
					// cleared right after, so later reads hit the data table.
					this.origenDatos.setEsRegistroEstados(true);

					tAux.setRsEstados(  origenDatos.obtenerRegistro_FiltroEnPosicion(  tAux.getNombreEstados(), tAux.getClaveSuperior(), tAux.getClaveActiva() ));

					this.origenDatos.setEsRegistroEstados(false);
				}

				return true;
		}
		else
		if (AccionAEjecutar.compareToIgnoreCase("MoveRegistro")==0  && tAux.getClaveAccesoADatos()!=0 )
		{
				this.origenDatos.setEsRegistroEstados(true);

				tAux.setRsEstados(  origenDatos.obtenerRegistro_FiltroEnPosicion(  tAux.getNombreEstados(), tAux.getClaveSuperior(), tAux.getClaveActiva() ));

				this.origenDatos.setEsRegistroEstados(false);
				return true;
		}

		return false;
    }


    /**
     *
     */
    public long añadirRegistro(String nombreTabla)
    {
	    	return this.añadirRegistro(nombreTabla,-1);
    }

    /**
     *
     */
    public long añadirRegistro(String nombreTabla,long ForceIDINF)
    {
	    	TablaMotor nodo=null;

	    	nodo=BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
	    	if (nodo!=null)
	    		return añadirRegistro(nodo,ForceIDINF);
	    	else
	    		return 0; //Se supone que nombreTabla es incorrecto.
    }

    /**
     *
     */
    protected long añadirRegistro(TablaMotor tAux,long ForceIDINF)
    {

			boolean EnTransaccion=false;
			HashMap Campos=null;

			try
			{
				if (tAux==null)
					return -1;

				String 	nombreTabla=tAux.getNombre();

				// Appending the data row, creating the state row and resetting the children share
				// one transaction. Any exception rolls back all of them.
				this.beginTrans();
				EnTransaccion=true;

				long res=0;

				// -1 keeps the node's current parent key. Any other value re-parents the node
				// before the append.
				if( ForceIDINF!=-1)
				{
					tAux.setClaveSuperior(ForceIDINF);
				}

				//Se supone que sólo añadimos al final.
				tAux.setClaveAccesoADatos(this.origenDatos.añadirRegistro(nombreTabla,tAux.getClaveSuperior()));

				Campos = new HashMap();
				Campos.put("ID",String.valueOf(tAux.getClaveAccesoADatos()));
				//Colocamos el puntero del rs provisional. Creado ad-hoc
				tAux.setRsDatos( Campos, true);

				// This fallback query uses ForceIDINF, not the node's parent key, as the parent
				// filter.
				if (tAux.getRsDatos()==null)
					tAux.setRsDatos(this.origenDatos.obtenerRegistro_FiltroEnPosicion(nombreTabla,ForceIDINF,tAux.getClaveActiva() ));


				//Fijamos clave activa
				if (tAux.getRsDatos()!=null){

					// The new record is appended at the end, so its position equals the new record
					// count.
					tAux.setClaveActiva( this.origenDatos.recordCount(tAux.getNombre(),tAux.getClaveSuperior()));

					//Estados : Creamos el registro de estados asociado.
					this.obtenerRsEstados(tAux,"AñadirRegistro");

					recorrerNodosHijos(tAux);

					res = tAux.getClaveActiva();
				}

				this.commitTrans();
				EnTransaccion=false;
				return res;

			}
			catch(Exception Ex)
			{
					mostrarError("añadirRegistro",Ex.toString());
					if(EnTransaccion)
						this.rollBack();

					return 0;
			}
    }


    /**
     * No realiza ninguna operación; devuelve siempre 0.
     */
    public long limpiarBD()
    {
		try
		{
			return 0;
		}
		catch(Exception Ex)
		{
			mostrarError("limpiarBD",Ex.toString());
			return 0;
		}
    }

    /**
     *
     */
    public boolean borrarRegistros(String nombreTabla)
    {
			try
	    	{
				long J=0;

				while(true)
				{

	    			// Records are deleted from the front until moveFirst reports an empty table
	    			// (0). The node's parent key is then reloaded from the parent's physical id.
	    			J=this.moveFirst(nombreTabla);
	    			if(J!=0){
	    				this.borrarRegistro(nombreTabla);
	    			}
	    			else
	    			{
						//Todos los registros en el padre deben referenciar a la clave activa del nodo ...
						if(!refrescarClaveActivaNodo(nombreTabla))
							throw new Exception("No se consigue refrescar la clave activa del nodo "+nombreTabla);

	    				return true;
	    			}
				}
	    	}
			catch(Exception Ex)
			{
	    		mostrarError("borrarRegistros",Ex.toString());
	    		return false;
			}

    }

    /**
     *
     */
    protected boolean refrescarClaveActivaNodo(String nombreTabla)
    {
		try
		{
			//Recargamos el valor de la tabla padre en la clave activa del nodo ...
			TablaMotor tAux= this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
			if (tAux!=null)
			{
				TablaMotor tAuxPadre= this.BusquedaNodosObj.buscarNodo(tAux.getNombreTablaPadre(),this.nodoPrincipal);
				if (tAuxPadre!=null)
				{
					tAux.setClaveSuperior(tAuxPadre.getClaveAccesoADatos());
				}

			}
			//Si nombre tabla no es correcto no se hace nada.
			return true;
		}
		catch(Exception Ex)
		{
			mostrarError("refrescarClaveActivaNodo",Ex.toString());
			return false;
		}

    }



    /**
     * Devuelve true salvo que se produzca una excepción durante el borrado.
     */
    public boolean borrarRegistro(String nombreTabla,long IdFisico)
    {
		// The data source cache is switched off during the delete and put back to its previous
		// state in finally, whatever the outcome.
		final	boolean 	estadoAnteriorCacheOD =  this.origenDatos.getcacheOrigenDatosHabilitada();

		boolean EnTransaccion=false;
		boolean fReturn=false;

		try
		{
			//Deshabilitamos la caché del origen de datos durante el borrado.
			this.origenDatos.setcacheOrigenDatosHabilitada( false );

			this.beginTrans();
			EnTransaccion=true;

			long res=0;

			if( this.origenDatos.borrarRegistro(nombreTabla,IdFisico) )
			{
				this.commitTrans();
			}
			else
			{
				this.rollBack();
			}
			// fReturn is true even when the delete returned false and was rolled back. Only an
			// exception gives false.
			EnTransaccion=false; //Desactivamos el control de transacción.
			fReturn=true;
		}
		catch(Exception Ex)
		{
			mostrarError("borrarRegistro",Ex.toString());
			if(EnTransaccion)
				this.rollBack();
		}
		finally
		{
			this.origenDatos.setcacheOrigenDatosHabilitada(estadoAnteriorCacheOD);
		}

		return fReturn;

	}

    /**
     * Borra el registro activo por su id físico. Devuelve 0, o -1 si se produce una excepción.
     */
	protected long borrarRegistroEstatico(String nombreTabla)
    {
		final	boolean 	estadoAnteriorCacheOD =  this.origenDatos.getcacheOrigenDatosHabilitada();

		boolean EnTransaccion=false;
		long    fReturn=-1;


		try
		{
			//Deshabilitamos la caché del origen de datos durante el borrado.
			this.origenDatos.setcacheOrigenDatosHabilitada(false);

			this.beginTrans();
			EnTransaccion=true;

			long res=0;

			TablaMotor tAux = this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);

			if(tAux!=null)
			{
				//Debemos borrar las tablas de datos y estados con el ID físico correspondiente.
				if(this.origenDatos.borrarRegistro(nombreTabla, tAux.getClaveAccesoADatos()))
				{
					if(this.origenDatos.borrarRegistro(tAux.getNombreEstados(), tAux.getClaveAccesoADatos()))
					{
						this.commitTrans();
						tAux.setClaveActiva(-1);
					}
					else
						this.rollBack();
				}
				else
					this.rollBack();
			}
			else
				this.rollBack();

			EnTransaccion=false; //Desactivamos el control de transacción.
			// 0 is returned even when a delete returned false and was rolled back. -1 only means
			// an exception.
			fReturn=0;
		}
		catch(Exception Ex)
		{
			mostrarError("borrarRegistroEstatico",Ex.toString());
			if(EnTransaccion)
				this.rollBack();
		}
		finally
		{
			this.origenDatos.setcacheOrigenDatosHabilitada(estadoAnteriorCacheOD);
		}

		return fReturn;

    }


    /**
     * Si todo es correcto devuelve la nueva clave activa. Cero para indicar que estamos en un registro nulo.
     * Con borrado estático se borra sólo por el id físico del registro activo.
     */
	public long borrarRegistro(String nombreTabla)
    {
		if (this.getBorradoEstatico())
		{
			//Borrado estático
			return this.borrarRegistroEstatico(nombreTabla);
		}
		else
		{
			boolean EnTransaccion=false;

			try
			{
				this.beginTrans();
				EnTransaccion=true;

				long res=0;

				TablaMotor tAux = this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
				if(tAux!=null)
				{
					// With no active record (key 0 or less), the method returns 0 without deleting
					// anything, and the transaction opened above is rolled back.
					if (tAux.getClaveActiva()>0)
					{
						long lAuxClaveActiva=tAux.getClaveActiva();

						long lpostBorrado=0;
						//Obtenemos la informacion de la clave de siguiente.
						lpostBorrado=this.obtenerSiguienteIdTabla(tAux);
						//Caso especial. Estamos en el ultimo registro y hay que quedarse en el anterior
						if (lpostBorrado==tAux.getClaveAccesoADatos())
						{
							lpostBorrado=this.obtenerAnteriorIdTabla(tAux);
							if (lpostBorrado==tAux.getClaveAccesoADatos())
								lpostBorrado=0;
						}

						//Debemos borrar las tablas de datos y estados con el ID físico correspondiente.
						if(this.origenDatos.borrarRegistro(nombreTabla, tAux.getClaveAccesoADatos()))
						{
							if(this.origenDatos.borrarRegistro(tAux.getNombreEstados(), tAux.getClaveAccesoADatos()))
							{
									// The key is recounted after the delete. With 5 records and
									// active key 5, the count becomes 4, which is less than 5, so
									// the key moves to 4. With active key 2, the count of 4 is not
									// less than 2, so the key stays at 2, which now holds the
									// former third record.
									lAuxClaveActiva=this.origenDatos.recordCount(nombreTabla,tAux.getClaveSuperior());

									if (lAuxClaveActiva==0)
										tAux.setClaveActiva(0);
									else
									if (lAuxClaveActiva<tAux.getClaveActiva())
										tAux.setClaveActiva(tAux.getClaveActiva()-1);


									//Debemos obtener el nuevo idfisico ...
									tAux.setClaveAccesoADatos(lpostBorrado);

									if (lpostBorrado==0)
									{
										//Guardado información nula.
										tAux.setClaveAccesoADatos(0);
										tAux.setClaveActiva(0);
										tAux.setRsDatos(null);
										tAux.setRsEstados(null);
									}
									else
									{
										// The record is reloaded by position, and its physical id
										// replaces lpostBorrado.
										HashMap rs =obtenerRegistroFiltrado(tAux,tAux.getClaveActiva());
										tAux.setRsDatos(rs);

										if (rs!=null)
										{
											tAux.setClaveAccesoADatos(new Long(rs.get("ID").toString()).longValue());

											//moveRegistro y no moveFirst porque este último sobreescribe los idsinf de las tablas
											this.obtenerRsEstados(tAux,"MoveRegistro");
										}
									}

									actualizarPunterosTablas(tAux);

							}
						}
						// The commit also runs when either delete returned false. In that case the
						// node is left as it was.
						res=tAux.getClaveActiva();
						this.commitTrans();
						EnTransaccion=false; //Desactivamos el control de transacción.
					}
					else
					{
						this.rollBack();
						return 0;
					}
				}
				else
				{
					this.rollBack();
					EnTransaccion=false;
					res=0;
				}

				return res;
			}
			catch(Exception Ex)
			{
				mostrarError("borrarRegistro",Ex.toString());
				if(EnTransaccion)
					this.rollBack();

				return 0;
			}
		}
    }

    /**
     * Obtener el id físico del registro siguiente cuando se hace un borrado.
     * En el último registro devuelve el id del registro activo; sin registros, 0.
     */
    protected long obtenerSiguienteIdTabla(TablaMotor tAux        )
    {
		long numReg=this.origenDatos.recordCount(tAux.getNombre(),tAux.getClaveSuperior());
		HashMap regAux;

		if (numReg>0)
		{
			if (numReg==tAux.getClaveActiva())
			{
				return tAux.getClaveAccesoADatos();
			}
			else
			{

		        regAux=obtenerRegistroFiltrado(tAux,tAux.getClaveActiva()+1);
		        if (regAux!=null)
		        	return new Long(regAux.get("ID").toString()).longValue();
			}
		}

        return 0;
    }
    /**
     * Obtener el id físico del registro anterior cuando se hace un borrado.
     * Sólo se busca el anterior si estamos en el último registro y hay más de uno.
     */
    protected long obtenerAnteriorIdTabla(TablaMotor tAux        )
    {
		long numReg=this.origenDatos.recordCount(tAux.getNombre(),tAux.getClaveSuperior());
		HashMap regAux;

		if (numReg>0)
		{
			//Caso especial, estamos en el final del recordset pero no es 1.
			if (numReg==tAux.getClaveActiva() && numReg>1)
			{
        		regAux=obtenerRegistroFiltrado(tAux,tAux.getClaveActiva()-1);
		        if (regAux!=null)
		        	return new Long(regAux.get("ID").toString()).longValue();
			}

			//En otro caso devolveremos el mismo id del registro activo.
			return tAux.getClaveAccesoADatos();
		}

        return 0;
    }


    /**
     *
     */
    public void limpiarTodosLosDatos()
    {
    	// The count is taken once, so the loop deletes exactly that many root records. Each call
    	// deletes the current active record.
    	long numReg=origenDatos.recordCount(this.nodoPrincipal.getNombre(),0);

        for(long l=0; l<numReg;l++)
        	borrarRegistro(this.nodoPrincipal.getNombre());
    }
    /**
     *
     */
    public boolean limpiarDatosDeTabla(TablaMotor nodo)
    {
		boolean EnTransaccion=false;

		try
		{
			boolean		Ret=false;
			String		nombreTabla="";
			nombreTabla = nodo.getNombre();

			if (nombreTabla.compareToIgnoreCase("")==0)
				return false;

			this.beginTrans();
			EnTransaccion=true;

			//Limpiamos el registro
			Ret = this.origenDatos.limpiarRegistro(nombreTabla, nodo.getClaveAccesoADatos());

			this.commitTrans();
			EnTransaccion=false; //Desactivamos el control de transacción.
			return Ret;
		}
		catch(Exception Ex)
		{
			if(EnTransaccion)
				this.rollBack();

			mostrarError("limpiarDatosDeTabla",Ex.toString());
			return false;
		}

    }


    public boolean beginTrans()
    {
	    	try
	    	{
	    		return this.origenDatos.beginTrans();
	    	}
	    	catch(Exception Ex)
	    	{
	    		return false;
	    	}
    }
    /**
     *
     */
	public boolean commitDataBase()
	{
			try
			{
				boolean Ret=this.flushCache();
				return  this.origenDatos.commitTrans() && Ret;

			}
			catch(Exception Ex)
			{
				return false;
			}
	}

	/**
	 *
	 */
	public boolean rollbackDataBase()
	{
		try
		{
			return  this.origenDatos.rollBack();
		}
		catch(Exception Ex)
		{
			return false;
		}
	}

	/**
	 *
	 */
	public boolean commitTrans()
    {
			try
			{
				// Cached changes for other tables are written before the commit, so they are part
				// of the same transaction.
				boolean Ret=this.flushCache();
				Ret&=this.origenDatos.commitTrans();

				//Tras el commit se vacía la lista de cambios cacheados en los nodos.
				this.cacheResetLista();
				return Ret;
			}
			catch(Exception Ex)
			{
				return false;
			}


    }

	/**
	 *
	 */
	public boolean rollBack()
    {
		try
		{
			//Limpiamos los cambios en la caché de otras tablas
			cacheCambiosPartidaModificadaEnMotorOtrasTablas.clear();

			//Recuperamos los valores anteriores de las partidas que hayan cambiado en los nodos.
			if(cacheCambiosPartidaModificadaEnMotor!=null)
			{
				if (cacheCambiosPartidaModificadaEnMotor.size()>0)
				{

					TablaMotor Tabla		= null;
					HashMap 	Arr 		= null;

					for (int I=0;I<cacheCambiosPartidaModificadaEnMotor.size();I=I+3)
					{
						Tabla	= this.obtenerNodoPartida(cacheCambiosPartidaModificadaEnMotor.get(I).toString());
						if (cacheCambiosPartidaModificadaEnMotor.get(I+1).toString().compareToIgnoreCase("Estado")==0)
						{
							//Recuperamos el valor anterior. Si vale null se borra el valor
							Arr=Tabla.getRsEstados();
							// A null previous value means the key was absent before the change, so
							// the key is removed rather than set to null.
							if ( cacheCambiosPartidaModificadaEnMotor.get(I+2)==null)
								Arr.remove(cacheCambiosPartidaModificadaEnMotor.get(I).toString().toUpperCase());
							else
								Arr.put(cacheCambiosPartidaModificadaEnMotor.get(I).toString().toUpperCase(),cacheCambiosPartidaModificadaEnMotor.get(I+2));
							Tabla.setRsEstados(Arr);

						}
						else
						{
							Arr=Tabla.getRsDatos();
							if ( cacheCambiosPartidaModificadaEnMotor.get(I+2)==null)
								Arr.remove(cacheCambiosPartidaModificadaEnMotor.get(I).toString().toUpperCase());
							else
								Arr.put(cacheCambiosPartidaModificadaEnMotor.get(I).toString().toUpperCase(),cacheCambiosPartidaModificadaEnMotor.get(I+2));
							Tabla.setRsDatos(Arr);
						}

					}

					cacheCambiosPartidaModificadaEnMotor.clear();
				}
			}


			return this.origenDatos.rollBack();
		}
		catch(Exception Ex)
		{
			mostrarError("rollBack",Ex.toString());
			return false;
		}

    }


	/**
	 * @return Devuelve el objeto origenDatos.
	 */
	public IOrigenDatos getOrigenDatos()
	{
		return this.origenDatos;
	}


	/**
	 * Sólo operamos con HashMap.
	 */
	protected HashMap obtenerRegistroInterno(String nombreTabla, long idRegistro)
	{

		return this.origenDatos.obtenerRegistro(nombreTabla,idRegistro);

	}


	/**
	 * Sólo operamos con HashMap.
	 */
	public HashMap obtenerRegistroInterno(String nombreTabla)
	{
		TablaMotor tAux=null;

		tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);

		if (tAux!=null)
		{
			return obtenerRegistroFiltrado(tAux,tAux.getClaveActiva());
		}
		return null;
	}


	/**
	 *
	 */
	public Object obtenerPartida(String nombrePartida)
	{
		try
		{
			Object res= obtenerPartidaPrivado(nombrePartida);
			if (res!=null)
				return res;
			else
				throw new Exception("El registro que almacena los datos está nulo");
		}

		catch(Exception Ex)
		{
			mostrarError("obtenerPartida("+nombrePartida+")",Ex.toString());
			return null;
		}
	}

	/**
	 *
	 */
	protected Object obtenerPartidaPrivado(String nombrePartida)
	{
		try
		{

			String				nombreTabla=buscarPartidaEnTabla(nombrePartida);

			if(nombreTabla.length()==0)
				throw new Exception("La partida no se encuentra en ninguna tabla del modelo");

			//Obtenemos el nodo ....
			TablaMotor tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);

			if(tAux==null)
				throw new Exception("La relación que identifica la partida con su tabla no es correcta nombre de tabla: "+nombreTabla);

			Object res=null;

			//Extraemos los datos de la tabla motor
			if (tAux.getRsDatos()!=null)
			{
				res    =tAux.getRsDatos().get(nombrePartida.toUpperCase());
				if(res!=null)
				{
					// A blank cached value is replaced by its type's default: "0" for numbers,
					// "false" for Logico and Ficticia, and "" otherwise.
					if(res.toString().trim().compareToIgnoreCase("")==0)
						res=this.devolverValorDatoParseadoSegunTipo(nombrePartida);
					return new String(res.toString());
				}
			}


			// When the field is not in the node's row, the configured initial value is returned as
			// text.
			res = this.obtenerValorInicialPartida(nombrePartida);
			return new String(res.toString());

		}
		catch(Exception Ex)
		{
			mostrarError("obtenerPartida("+nombrePartida+")",Ex.toString());
			return null;
		}
	}

	/**
	 *
	 */
	protected Object devolverValorDatoParseadoSegunTipo(String nombrePartida)
	{
		try
		{
			RegEntrada ent = this.gestorXmlConfigManager.getEntrada(nombrePartida);
			if(ent!=null)
			{
				String tipoDato=ent.getTipoDato();

				if(tipoDato.compareToIgnoreCase("Entero")==0)
					return "0";
				else if(tipoDato.compareToIgnoreCase("Doble")==0)
					return "0";
				else if(tipoDato.compareToIgnoreCase("Logico")==0)
					return "false";
				else if(tipoDato.compareToIgnoreCase("Ficticia")==0)
					return "false";
				else
					return "";
			}

			throw new Exception("No se puede devolver el dato parseado según el tipo porque la partida no tiene indicado el tipo de campo en el fichero Entradas.xml");
		}
		catch(Exception Ex)
		{
			mostrarError("devolverValorDatoParseadoSegunTipo("+nombrePartida+")",Ex.toString());
			return null;
		}
	}


	/**
	 *
	 */
	public int obtenerEstadoPartida(String nombrePartida)
	{
		try
		{
			String nombreTabla=buscarPartidaEnTabla(nombrePartida);
			if (nombreTabla.compareToIgnoreCase("")==0)
				throw new Exception("La partida no se encuentra en ninguna tabla del modelo");

			TablaMotor tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
			if (tAux==null)
				throw new Exception("La relación que identifica la partida con su tabla no es correcta nombre de tabla: "+nombreTabla);

			if (tAux.getRsEstados()!=null)
			{
					Object res=tAux.getRsEstados().get(nombrePartida.toUpperCase());
					if (res!=null)
						return new Integer( res.toString() ).intValue();
			}

			return obtenerEstadoDefectoPartida(nombrePartida);

		}
		catch(Exception Ex)
		{
			mostrarError("obtenerEstadoPartida("+nombrePartida+")",Ex.toString());
			return 0;
		}

	}

	/**
	 *
	 */
	public HashMap obtenerRegistroDatosTablaMotor(String nombreTabla)
	{
		TablaMotor tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
		if (tAux==null)
			return null;

		return tAux.getRsDatos();
	}

	public HashMap obtenerRegistroDatosTablaMotor(String nombreTabla,long idRegistro)
	{
		return this.obtenerRegistroInterno(nombreTabla,idRegistro);
		
	}
	
	/**
	 *
	 */
	public HashMap obtenerRegistroEstadosTablaMotor(String nombreTabla)
	{
		TablaMotor tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
		if (tAux==null)
			return null;

		return tAux.getRsEstados();
	}

	public HashMap obtenerRegistroEstadosTablaMotor(String nombreTabla,long idRegistro)
	{
		return this.obtenerRegistroInterno(buscarTablaEstados(nombreTabla),idRegistro);
	}

	
	/**
	 * Devuelve los registros de la tabla o null si la tabla no existe.
	 */
	public ArrayList obtenerTabla(String nombreTabla)
	{
		TablaMotor tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
		if (tAux==null)
			return null;

		return origenDatos.obtenerTabla(nombreTabla,tAux.getClaveSuperior());
	}

	public ArrayList obtenerTabla(String  nombreTabla,String campoOrden,boolean Ascendiente)
	{
		TablaMotor tAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);

		return tAux==null ? null : origenDatos.obtenerTabla(nombreTabla,tAux.getClaveSuperior(),campoOrden,Ascendiente);
	}


	/**
	 *
	 */
	public void setMapaPartidasAfectadasEnUnaEjecucion(HashMap lista)
	{
		this.listaPartidasAfectadasEnUnaEjecucion=lista;
	}

	/**
	 *
	 */
	public HashMap getMapaPartidasAfectadasEnUnaEjecucion()
	{
		return this.listaPartidasAfectadasEnUnaEjecucion;
	}

	/**
	 *
	 */
	protected void añadirPartidaAListaAfectadasEnUnaEjecucion(String nombrePartida,PartidaModificada partida)
	{
		if(this.listaPartidasAfectadasEnUnaEjecucion!=null)
			this.listaPartidasAfectadasEnUnaEjecucion.put(nombrePartida,partida);
	}

	/**
	 *
	 */
	public void setEstamosEjecutandoReglasDelMotor(boolean valor)
	{
		this.estamosEjecutandoReglasDelMotor=valor;
	}

	/**
	 *
	 */
	public RegEntrada getMetaDatoPartida(String nombrePartida)
	{
		return this.gestorXmlConfigManager.getEntrada(nombrePartida);
	}

	/**
	 *
	 */
	public long obtenerClaveActiva(String nombreTabla)
	{
		TablaMotor nodo=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);
		if (nodo==null)
			return 0;
		else
			return nodo.getClaveActiva();
	}
	/**
	 *
	 */
	public long obtenerClavePadre(String nombreTabla)
	{
		TablaMotor nodo=null;

		nodo=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);

		if(nodo!=null)
			return nodo.getClaveSuperior();
		else
			return 0;
	}


	/**
	 *
	 */
	public void inicializar()
	{
		construirArbol();

		if(this.nodoPrincipal!=null)
		{
			actualizarNodos(this.nodoPrincipal.getNombre());

			setNodoPrincipal(this.nodoPrincipal);
		}
	}

	/**
	 *
	 */
	public void actualizarNodos(String Tabla)
	{
		try
		{
			TablaMotor NodoAux=this.BusquedaNodosObj.buscarNodo(Tabla,this.nodoPrincipal);
			NodoAux.setOrigenDatos(this);

			recorrerNodosHijos(NodoAux);
		}
		catch(Exception Ex)
		{
			mostrarError("actualizarNodos",Ex.toString());
		}
	}




	/**
	 *
	 */
	public void construirArbol()
	{
			// The tree is built once. Later calls do nothing after a successful build.
			if(!arbolConstruido)
			{

				try
				{
					RegTabla tab=this.gestorXmlConfigManager.getTablaNivel(0);

					if(tab==null)
						throw new Exception("No existe tabla de nivel 0. Revise el fichero Tablas.xml");

					//Identificacion de la tabla de nivel 0
					String nombre       = tab.getIdTabla();
					String nombreEstados= tab.getTablaEstados();

					this.nodoPrincipal  = new TablaMotor(nombre,nombreEstados,this,null,this.gp);
					this.nodoPrincipal.setNivel(0);
					this.setNodoPrincipal(this.nodoPrincipal);

					if(getOrigenDatos()!=null)
					{
						// The root must be on a record before the child nodes are built. An empty
						// root gets one record appended. If this step fails, the tree is left
						// unbuilt and can be retried.
						if(!moverPrimerIDTablaRaiz(this.nodoPrincipal.getNombre()))
						{
							arbolConstruido=false;
							return;
						}
					}

					this.añadirNodos(this.nodoPrincipal);

					arbolConstruido = true;

					checkArbol();
				}
				catch(Exception Ex)
				{
					mostrarError("construirArbol",Ex.toString());
				}
			}
	}

	/**
	 *
	 */
	private boolean checkArbol()
	{
		try
		{
			boolean ret=true;

			if(this.nodoPrincipal!=null)
			{
				String tablas = nodoPrincipal.dameListaTablas().toUpperCase();

				RegTabla tab = (RegTabla) gestorXmlConfigManager.getPrimerElemento("TABLAS");

				while(tab!=null)
				{
					// Names are matched wrapped in semicolons so that one table name does not
					// match inside another.
					if(tablas.indexOf(";" + tab.getIdTabla().toUpperCase() + ";") == -1)
						GestorLog.mostrarWARNING("La tabla "+tab.getIdTabla()+" no esta relacionada con nadie. Revise fichero Relacionadas.xml");

					tab = (RegTabla) gestorXmlConfigManager.getSiguienteElemento();
				}
			}

			return ret;
		}
		catch(Exception Ex)
		{
			mostrarError("checkArbol",Ex.toString());
			return false;
		}
	}

	/**
	 * Moverse al primer registro ID de esta tabla; si no hay registros se añade uno.
	 */
	protected boolean moverPrimerIDTablaRaiz(String nombreTablaModelo)
	{
		try
		{
			long resultado = moveFirst(nombreTablaModelo);

			if(resultado>0)
				return true;

			//No hay registros: añadimos uno.
			añadirRegistro(nombreTablaModelo);

			return true;

		}
		catch(Exception Ex)
		{
			return false;
		}
	}

	/**
	 *
	 */
	protected void añadirNodos(TablaMotor Nodo)
	{
		try
		{
			RegRelacionada rsTaRel = this.gestorXmlConfigManager.getRelacionada(Nodo.getNombre());
			ArrayList 		res    = new ArrayList();

			if(rsTaRel!=null)
				res=rsTaRel.getTablaRelacionada();

			//Lista donde guardamos las tablas hijas de la tabla pasada como argumento
			ListaTablaMotor relacionadas= new ListaTablaMotor();
			Nodo.setListaRelacionadas(relacionadas);

			for(int i=0;i<res.size();i++)
			{
				Integer cont=new Integer(i);
				RegTabla tab=this.gestorXmlConfigManager.getTabla(res.get(i).toString());

				// Each table may appear only once in the tree, so a table listed under two parents
				// aborts the build here.
				if(this.BusquedaNodosObj.buscarNodo(tab.getIdTabla(),this.nodoPrincipal)!=null)
					throw new Exception("La tabla "+tab.getIdTabla()+" tiene más de una tabla padre. Revise Relacionadas.xml");

				// A level mismatch only logs a warning. The node still takes its parent's level
				// plus one.
				if(tab.getNivel()!=Nodo.getNivel()+1)
					GestorLog.mostrarWARNING("La tabla "+tab.getIdTabla()+" deberia tener nivel "+String.valueOf(Nodo.getNivel()+1)+" Revise Tablas.xml");

				TablaMotor CTaAux=new TablaMotor(res.get(i).toString(),tab.getTablaEstados(),this,Nodo.getNombre(),this.gp);
				CTaAux.setNivel(Nodo.getNivel()+1);

				relacionadas.añadirElemento(cont,CTaAux);

				añadirNodos(((TablaMotor)Nodo.getTablaMotor(cont)));
			}
		}
		catch(Exception Ex)
		{
			mostrarError("AñadirNodos",Ex.toString());
		}

	}

	/**
	 *
	 */
	protected NodoArbol concatenameNodos(TablaMotor Tabla)
    {
		try
		{
			NodoArbol Nodo = new NodoArbol(Tabla.getNombre());

			ListaTablaMotor Relacionadas = Tabla.getRelacionadas();

			for(int I=0; I<Relacionadas.count(); I++)
			{

				NodoArbol HijosTmp = concatenameNodos((TablaMotor) Relacionadas.get(I));
				if(HijosTmp!=null)
				{
					Nodo.appendHijo(HijosTmp);
				}
			}

			return Nodo;
		}
		catch(Exception Ex)
		{
			return null;
		}

    }


	/**
	 *
	 */
	public NodoArbol getArbolDatos()
	{
		try
		{
			return concatenameNodos(this.nodoPrincipal);
		}
		catch(Exception Ex)
		{
			return null;
		}
	}

	/**
	 *
	 */
	public boolean abrirConexionOrigenDatos()
	{
		try
		{
			return origenDatos.abrirAlmacenamiento();
		}
		catch (Exception Ex)
		{
			return false;
		}
	}

	/**
	 *
	 */
	public boolean abrirConexionOrigenDatos(Object conexionBaseDatos)
	{
		try
		{
			return origenDatos.abrirAlmacenamiento(conexionBaseDatos);
		}
		catch (Exception Ex)
		{
			return false;
		}
	}


	/**
	 *
	 */
	public boolean cerrarConexionOrigenDatos()
	{
		try
		{
			return origenDatos.cerrarAlmacenamiento();
		}
		catch (Exception Ex)
		{
			return false;
		}
	}

	/**
	 *
	 */
	public ResultSet ejecutaSQL(String sql)
	{
		return origenDatos.ejecutaSQL(sql);
	}


	//------------------------------------------------------------------------
	//
	// Caché de datos. Sólo para transacciones a la BBDD.
	///
	//------------------------------------------------------------------------

	/**
	 * Vacía la lista de cambios cacheados en los nodos.
	 * @return Si fue con éxito o no la actualización de la caché.
	 */
	public boolean cacheResetLista()
	{
			try
			{
				this.cacheCambiosPartidaModificadaEnMotor = null;
				this.cacheCambiosPartidaModificadaEnMotor = new ArrayList();

				return true;
			}
			catch(Exception Ex)
			{
				return false;
			}
	}


	/**
	 * Actualiza el valor en el nodo y guarda en la lista de cambios el valor anterior
	 * (nombre, tipo y valor anterior) para poder recuperarlo en un rollBack.
	 * @return Si fue con éxito o no la actualización de la caché.
	 */
	public boolean cacheAddPartida(TablaMotor Nodo,String NombrePartida,boolean EsEstado,Object Valor,Object ValorAnterior)
	{
		try
		{
			String TipoPartida="Partida";
			HashMap Arr=null;
			if(EsEstado)
				TipoPartida="Estado";

			if(EsEstado)
			{
				Arr = Nodo.getRsEstados();
				Arr.put(NombrePartida.toUpperCase(), Valor);
				Nodo.setRsEstados(Arr);
			}
			else
			{
				Arr = Nodo.getRsDatos();
				Arr.put(NombrePartida.toUpperCase(), Valor);
				Nodo.setRsDatos(Arr);
			}

			// The rollback log is a flat list of triples: upper-case name, "Partida" or "Estado",
			// and the previous value. Only the first change of each name and type within a
			// transaction is kept, so rollBack restores the value from before the transaction, not
			// an intermediate one. When the pair is already logged, only cacheAddPartidaExcept
			// runs, so the flush list gets the latest value.
			for (int I=0;I<cacheCambiosPartidaModificadaEnMotor.size();I=I+3)
			{
				if ( (cacheCambiosPartidaModificadaEnMotor.get(I).toString().compareToIgnoreCase(NombrePartida)==0)   &&  (cacheCambiosPartidaModificadaEnMotor.get(I+1).toString().compareToIgnoreCase(TipoPartida)==0) )
				{
					return cacheAddPartidaExcept(Nodo,NombrePartida,EsEstado,Valor,ValorAnterior);
				}
			}

			cacheCambiosPartidaModificadaEnMotor.add(NombrePartida.toUpperCase()					);
			cacheCambiosPartidaModificadaEnMotor.add(TipoPartida						    		);
			cacheCambiosPartidaModificadaEnMotor.add(ValorAnterior									);

			//ExceptTable
			return cacheAddPartidaExcept(Nodo,NombrePartida,EsEstado,Valor,ValorAnterior);

		}
		catch(Exception Ex)
		{
			return false;
		}
	}

	/**
	 * Guarda el cambio para volcarlo en flushCache si la tabla no está en la lista de excepciones.
	 * @return Devuelve false sólo si se produce un error.
	 **/
	protected boolean cacheAddPartidaExcept(TablaMotor Nodo,String NombrePartida,boolean EsEstado,Object Valor,Object ValorAnterior)
	{
		try
		{
			// Values whose text is equal, ignoring case, are not queued for flushing. For example,
			// "TRUE" compared with "true" counts as no change.
			if(ValorAnterior.toString().compareToIgnoreCase(Valor.toString())==0)
				return true;


			String NombreTabla="Partida";

			if(EsEstado)
				NombreTabla = Nodo.getNombreEstados().toUpperCase();
			else
				NombreTabla = Nodo.getNombre().toUpperCase();

			// With no exception list set, nothing is queued for flushing, and flushCache does
			// nothing either.
			if(this.flushCacheExceptTable==null)
				return true;

			if (this.flushCacheExceptTable.contains(NombreTabla.toUpperCase()))
				return true;


			// The flush list is a flat list of quadruples: upper-case name, new value, upper-case
			// table and physical id. A repeated name, table and physical id only overwrites the value
			// at I+1, so one UPDATE per field and record is issued with the latest value.
			for (int I=0;I<cacheCambiosPartidaModificadaEnMotorOtrasTablas.size();I=I+4)
			{
				if ( (cacheCambiosPartidaModificadaEnMotorOtrasTablas.get(I).toString().compareToIgnoreCase(NombrePartida)==0)   &&  (cacheCambiosPartidaModificadaEnMotorOtrasTablas.get(I+2).toString().compareToIgnoreCase(NombreTabla)==0)  &&  (((Long)cacheCambiosPartidaModificadaEnMotorOtrasTablas.get(I+3)).longValue()==Nodo.getClaveAccesoADatos()) )
				{
					cacheCambiosPartidaModificadaEnMotorOtrasTablas.set(I+1, Valor);
					return true;
				}
			}

			cacheCambiosPartidaModificadaEnMotorOtrasTablas.add(NombrePartida.toUpperCase()		);
			cacheCambiosPartidaModificadaEnMotorOtrasTablas.add(Valor							);
			cacheCambiosPartidaModificadaEnMotorOtrasTablas.add(NombreTabla							);
			cacheCambiosPartidaModificadaEnMotorOtrasTablas.add(new Long(Nodo.getClaveAccesoADatos())	);

			return true;


		}
		catch(Exception Ex)
		{
			return false;
		}
	}

	/**
	 *
	 */
	public long getPosicion(String nombreTabla)
	{
		try
		{
			TablaMotor NodoAux=this.BusquedaNodosObj.buscarNodo(nombreTabla,this.nodoPrincipal);

			if (NodoAux!=null)
				return NodoAux.getClaveActiva();
			else
				return -1;

		}
		catch(Exception Ex)
		{
			mostrarError("getPosicion",Ex.toString());
			return -1;
		}
	}

	/**
	 *
	 */
	public String getRegistroFicherosAuxiliares(String Tabla,String Clave)
	{
		try
		{
			return ((GestorDatosXml)this.gp.getClass("ClaseGestorDatosAuxiliares")).getRegistro(Tabla, Clave);
		}
		catch(Exception Ex)
		{
			mostrarError("getRegistroFicherosAuxiliares",Ex.toString());
			return "";
		}
	}

	/**
	 * Obtenemos una tabla de los datos auxiliares.
	 */
	public ArrayList getTablaFicherosAuxiliares(String Tabla)
	{
		try
		{
			return ((GestorDatosXml)this.gp.getClass("ClaseGestorDatosAuxiliares")).getTabla(Tabla);
		}
		catch(Exception Ex)
		{
			mostrarError("getTablaFicherosAuxiliares",Ex.toString());
			return null;
		}

	}

	/**
	 * Obtenemos una tabla de los datos auxiliares.
	 */
	public ArrayList getTablaFicherosAuxiliares(String Tabla,boolean ordenar)
	{
		try
		{
			return ((GestorDatosXml)this.gp.getClass("ClaseGestorDatosAuxiliares")).getTabla(Tabla,ordenar);

		}
		catch(Exception Ex)
		{
			mostrarError("getTablaFicherosAuxiliares",Ex.toString());
			return null;
		}

	}

	/**
	 *
	 */
	public ArrayList getTablaFiltradaFicherosAuxiliares(String TablaPadre,String TablaHija,String ClaveAjena)
	{
		try
		{
				return getTablaFiltradaFicherosAuxiliares(TablaPadre,TablaHija,ClaveAjena,true);
		}
		catch(Exception Ex)
		{
			mostrarError("getTablaFiltradaFicherosAuxiliares",Ex.toString());
			return null;
		}
	}

	/**
	 * Obtenemos una tabla filtrada de los datos auxiliares.
	 */
	public ArrayList getTablaFiltradaFicherosAuxiliares(String TablaPadre,String TablaHija,String ClaveAjena,boolean ordenar)
	{
		try
		{
			return (((GestorDatosXml)this.gp.getClass("ClaseGestorDatosAuxiliares")).getTablaFiltrada(TablaPadre, TablaHija, ClaveAjena,ordenar)	);
		}
		catch(Exception Ex)
		{
			mostrarError("getTablaFiltradaFicherosAuxiliares",Ex.toString());
			return null;
		}
	}

	/**
	 * Vuelca al origen de datos, mediante UPDATE, los cambios cacheados de las tablas
	 * que no están en la lista de excepciones.
	 */
	protected boolean flushCache()
    {
		String Sql="";

		try
		{
			// Without an exception list the queued changes are neither written nor cleared.
			if(this.flushCacheExceptTable==null)
				return true;

			boolean Ret=true;
			Object Valor="";

			if (this.cacheCambiosPartidaModificadaEnMotorOtrasTablas!=null)
			{
				if(cacheCambiosPartidaModificadaEnMotorOtrasTablas.size()>0)
				{
					for (int I=0;I<cacheCambiosPartidaModificadaEnMotorOtrasTablas.size();I=I+4)
					{
						if(!this.flushCacheExceptTable.contains(cacheCambiosPartidaModificadaEnMotorOtrasTablas.get(I+2).toString().toUpperCase()))
						{
							Valor = cacheCambiosPartidaModificadaEnMotorOtrasTablas.get(I+1);

							// Strings are quoted and inner apostrophes are doubled, so O'Neil
							// becomes 'O''Neil'. Booleans are written as -1 for true and 0 for
							// false. Any other value goes in through its toString.
							if(Valor.getClass().getName().compareToIgnoreCase("java.lang.String")==0)
								Valor= "'"+ Valor.toString().replace("'", "''")+"'";
							else
							if(Valor.getClass().getName().compareToIgnoreCase("java.lang.Boolean")==0)
							{
								if(new Boolean(Valor.toString()).booleanValue()==true)
									Valor= "-1";
								else
									Valor= "0";

								Valor= Valor.toString();
							}

							// The statement is built from the quadruple: table at I+2, field at I,
							// value at I+1 and id at I+3.
							Sql = "UPDATE " + cacheCambiosPartidaModificadaEnMotorOtrasTablas.get(I+2).toString() + " SET " + cacheCambiosPartidaModificadaEnMotorOtrasTablas.get(I).toString() + " = " + Valor + " where Id = " + cacheCambiosPartidaModificadaEnMotorOtrasTablas.get(I+3).toString();

							// Each UPDATE still runs when an earlier one fails. The result is the
							// AND of all of them.
							Ret&=this.origenDatos.ejecutaAccion(Sql);
						}
					}
				}

				// The list is cleared even when some UPDATE returned false.
				cacheCambiosPartidaModificadaEnMotorOtrasTablas.clear();
			}

			return Ret;
		}
		catch(Exception Ex)
		{
			mostrarError("volcarCacheCambiosalOD",Ex.toString());
			return false;
		}
    }

	/**
	 * Hacer que los datos de la tabla se salven en la BBDD sin hacer commit.
	 */
	public boolean flush(String NombreTabla)
    {
		try
		{
			if( NombreTabla!=null )
			{
				if( NombreTabla.length()!=0 )
				{
					//Obtenemos el nodo ....
					TablaMotor tAux=this.BusquedaNodosObj.buscarNodo(NombreTabla,this.nodoPrincipal);
					if (tAux==null)
						return false;

					// The data row is written first, then the state row with the same physical id.
					// A false from either stops the flush.
					if( this.origenDatos.establecerPartidas(tAux.getRsDatos(), tAux.getNombre(), tAux.getClaveAccesoADatos(), tAux.getClaveSuperior(), false)==false)
						return false;

					//Los estados dependen de la clave del registro
					if( this.origenDatos.establecerPartidas(tAux.getRsEstados(), tAux.getNombreEstados(), tAux.getClaveAccesoADatos(), tAux.getClaveSuperior(), true)==false)
						return false;

					return true;
				}
			}

			//Sin nombre de tabla se vuelca todo
			return this.origenDatos.establecerPartidas(null, "", -1, -1, false);
		}
		catch(Exception Ex)
		{
			mostrarError("flush",Ex.toString());
			return false;
		}
    }

   /**
    *
    */
   public long obtenerIdUnicoTabla (String nombreTabla)
   {
	   try
	   {
		   TablaMotor nodo=this.obtenerNodoTabla(nombreTabla);

		   if(nodo!=null)
		   {
			   return nodo.getClaveAccesoADatos();
		   }
		   else
			   throw new Exception("No existe ninguna tabla con nombre"+nombreTabla);

	   }
	   catch(Exception Ex)
	   {
		   mostrarError("obtenerIdUnicoTabla",Ex.toString());
		   return 0;
	   }

   }


	/**
	* Mover el motor de datos a una posición de registro determinada.
	*
	* @param (long) idFisicoMover: idFisico para el moveIdFisico
	* @param (String) nombreTabla: Tabla sobre la que se reposiciona
	*
	*
	* @return booleano
	*/
    public boolean moveIdFisico(long idFisicoMover, String nombreTabla)
    {
    	try
    	{
    		//Obtener el nodo donde se produce el reposicionamiento
    		TablaMotor nodoAux = this.obtenerNodoTabla(nombreTabla);
    		if (nodoAux==null)
    			throw new Exception("Error al moverse en tabla "+nombreTabla+" al id físico "+idFisicoMover);

    		//Inicializar el contenedor de nodos no actualizables
    		this.listaNodosNoActualizables = new HashMap();

    		//Mover el nodo foco
    		if( !moverNodo(idFisicoMover, nodoAux) )
    			return false;

    		//Tras el movimiento actualizar los punteros sin mover los nodos de listaNodosNoActualizables
    		this.recorrerNodosHijos(nodoAux);
    			// Ancestors are moved after the focus node's children, so the nodes moved so far
    			// are all in listaNodosNoActualizables and keep their position.
    			actualizaAncestros(nodoAux);
    	}
    	catch(Exception Ex)
		{
    		mostrarError("moveIdFisico",Ex.toString());
    		return false;
    	}
    	finally
		{
    		//Resetear el contenedor
    		if (this.listaNodosNoActualizables!=null)
    			this.listaNodosNoActualizables.clear();
    		this.listaNodosNoActualizables = null;
    	}
		return true;
	}

    /**
	* Mover el motor de datos al id fisico especificado.
	*/
	protected boolean moverNodo(long idFisicoMover, TablaMotor nodoAux)
	{
		try
		{

			HashMap mapaDatos   = this.origenDatos.obtenerRegistro( nodoAux.getNombre(), idFisicoMover );
			this.origenDatos.setEsRegistroEstados(true);
			HashMap mapaEstados = this.origenDatos.obtenerRegistro( nodoAux.getNombreEstados(), idFisicoMover );
			this.origenDatos.setEsRegistroEstados(false);

			// Both the data row and the state row must exist for that physical id. Otherwise the
			// node is left untouched.
			if(mapaDatos==null || mapaEstados==null)
				return false;

			//Hay que actualizar los punteros utilizados para obtener la lista de un registro ...
			nodoAux.setClaveAccesoADatos(idFisicoMover);
			// The stored row carries its position and parent key in CLAVEACTIVA and IDINF. Both
			// are removed before the maps become the node's rows.
			nodoAux.setClaveActiva( new Long(mapaDatos.get("CLAVEACTIVA").toString()).longValue() );

			// The root has no parent key to restore.
			if(nodoAux.getNivel()!=0)
				nodoAux.setClaveSuperior(  new Long(mapaDatos.get("IDINF").toString()).longValue()  );

			//Quitar las claves de acceso a datos del mapa de datos
			mapaDatos.remove("IDINF");
			mapaDatos.remove("CLAVEACTIVA");

			mapaEstados.remove("IDINF");
			mapaEstados.remove("CLAVEACTIVA");
			nodoAux.setRsDatos( mapaDatos );
			nodoAux.setRsEstados( mapaEstados );

			// The moved node is protected from the child refresh that follows.
			this.listaNodosNoActualizables.put(nodoAux.getNombre(), nodoAux);

		}
		catch(Exception Ex)
		{
			return false;
		}

		return true;
	}


    /**
	 * Actualiza de forma recursiva los nodos padre del pasado como argumento
	 */
	@SuppressWarnings("unused")
	protected boolean actualizaAncestros(TablaMotor nodo)
	{
		try
		{
			String nombrePadre = null;

			nombrePadre = nodo.getNombreTablaPadre();
			long idMover = nodo.getClaveSuperior();

			TablaMotor nodoPadre = this.obtenerNodoTabla(nombrePadre);

			//El nodo de nivel 0 no se mueve
			if (nodoPadre.getNivel()!=0)
			{
				moverNodo(idMover, nodoPadre);
				actualizaAncestros(nodoPadre);

			}

			//Recalcular los hijos del padre porque se ha movido el id fisico.
			this.recorrerNodosHijos(nodoPadre);

			return false;
		}
		catch(Exception Ex)
		{
			return false;
		}
	}




    /**
     *
     */
    public boolean execute(String query)
    {
    	return this.origenDatos.execute( query  );
    }


    /**
     *
     */
    public TablaMotor getNodoPrincipal()
    {
	    	return this.nodoPrincipal;
    }

    /**
     *
     */
    public void setNodoPrincipal(TablaMotor nuevoNodoPrincipal)
    {
	    	this.nodoPrincipal=nuevoNodoPrincipal;
    }

    /**
     *
     */
    public BusquedaNodos getBuscadorNodos()
    {
	    	return this.BusquedaNodosObj;
    }

    /**
     *
     */
	public boolean establecerEstado(String nombrePartida, boolean estado)
	{
		// 255 means enabled and 254 disabled, the same codes establecerEstadoPartida uses.
		int  estadoEstablecer=255;
		if (!estado)
			estadoEstablecer=254;

		return this.establecerEstado(nombrePartida,estadoEstablecer);
	}

	/**
	 * Cuando se realizan operaciones en la BBDD en muchas ocasiones hay que evitar que el
	 * mecanismo interno borre o ponga por defecto los datos de estados.
	 */
	public void setIgnorarRegistrosDeEstados(boolean Habilitar) { this.flagIgnorarRegistrosDeEstados=Habilitar; }

	public boolean getIgnorarRegistrosDeEstados(){return this.flagIgnorarRegistrosDeEstados;}

	/**
	 * Proxy para la propiedad TablaIdInfCacheHabilitada del origen de datos.
	 */
	public void setTablaIdInfCacheHabilitada(boolean Habilitar){ this.origenDatos.setTablaIdInfCacheHabilitada(Habilitar); 		 }
	public boolean getTablaIdInfCacheHabilitada(){ return this.origenDatos.getTablaIdInfCacheHabilitada();}

	public boolean getBorradoEstatico() {
		return borradoEstatico;
	}

	public void setBorradoEstatico(boolean borradoEstatico) {
		this.borradoEstatico = borradoEstatico;
	}

	/**
	 *
	 */
	public ArrayList correspondenciaIDLogicoIDFisico(String NombreTabla,long IdInf)
	{
		return this.origenDatos.correspondenciaIDLogicoIDFisico(NombreTabla,IdInf);
	}

	/**
	 *
	 */
	public boolean limpiarcorrespondenciaIDLogicoIDFisico()
	{
		return this.origenDatos.limpiarcorrespondenciaIDLogicoIDFisico();
	}


	/**
	 *
	 */
	public boolean getOdTieneReglasDeIntegridad() {
		return this.origenDatos.getOdTieneReglasDeIntegridad();
	}
	/**
	 *
	 */
	public void setOdTieneReglasDeIntegridad(boolean odTieneReglasDeIntegridad) {
		this.origenDatos.setOdTieneReglasDeIntegridad(odTieneReglasDeIntegridad);
	}
	/**
	 * Se vuelcan todos los cambios cacheados salvo los de las tablas de esta lista.
	 */
	public void setflushCacheExcept(ArrayList NombreTablas)
	{
		if(NombreTablas!=null)
		{
			// Names are upper-cased in place in the caller's list, because the contains checks
			// compare against upper-case table names.
			for(int I=0;I<NombreTablas.size();I++)
			{
				//Normalizamos a mayúsculas
				NombreTablas.set(I,NombreTablas.get(I).toString().toUpperCase());
			}

			this.flushCacheExceptTable=NombreTablas;
		}
		else
			this.flushCacheExceptTable = null;
	}

	/**
	 *
	 */
	protected void mostrarError(String Funcion, String Motivo)
	{
		// In silent mode errors are dropped and not logged.
		if(!this.modoSilencioso)
			GestorLog.mostrarERROR( "PuenteOperacionesConDatos::"+Funcion+"::"+Motivo);
	}

	public ArrayList obtenerOpcion(String nombreOpcion)
	{
		return ((GestorDatosXmldeOpciones)this.gp.getClass("ClaseGestorOpciones")).getOpcion(nombreOpcion);
	}

}
