/*
 * Holds one sale record: a numeric id plus the date, play and sale number, all kept as text. Every
 * field is package-visible and mutable through its setter, and no value is checked, so any field
 * may be null.
 */
package com.mirivo.multirecpos.Printer;

public class Ventas {
	int _id;
	/**
	 * The sale number is stored as a String, not parsed to a number.
	 */
	String num_ventas;
	String _fechas;
	String _jugada;
	// Constructor vacío
	public Ventas(){
		
	}
	// constructor
	public Ventas(int id, String fechas, String jugada, String num_ventas){
		this._id = id;
		this._fechas = fechas;
		this._jugada = jugada;
		this.num_ventas = num_ventas;
	}
	 // constructor
	public Ventas(String fechas, String jugada, String num_ventas){
		// This constructor leaves _id at Java's default of 0 until setID is called.
		this._fechas = fechas;
		this._jugada = jugada;
		this.num_ventas = num_ventas;
	}
	 
	// getting ID
	public int getID(){
		return this._id;
	}
	
	// setting id
	public void setID(int id){
		this._id = id;
	}
	
	// getting fecha
	public String getFecha(){
		return this._fechas;
	}
	
	// setting fecha
	public void setFecha(String fechas){
		this._fechas = fechas;
	}
	
	// getting jugada
	public String getJugada(){
		return this._jugada;
	}
	
	// setting jugada
	public void setJugada(String jugada){
		this._jugada = jugada;
	}
	// getting num_ventas
	public String getNumVenta(){
		return this.num_ventas;
	}
	
	// setting num_ventas
	public void setNumVenta(String num_ventas){
		this.num_ventas = num_ventas;
	}
}
