/*
 * Owns the app's SQLite file, creating eight tables on first open and, on any version change,
 * dropping all of them and running onCreate again, so stored rows do not survive an upgrade. Each
 * write method opens the writable database, inserts, updates or deletes through ContentValues or a
 * where clause, and mostly closes the connection afterwards. Read methods query a table and either
 * map rows into Ventas objects or flatten them into delimited strings that callers must split.
 * getNumVentas depends on call order: it inserts a num_ventas row first and then counts that
 * date's rows.
 */
package com.mirivo.multirecpos.Printer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 19;
 
    // Database Name
    private static final String DATABASE_NAME = "ventasManager";
 
    // Ventas table name
    private static final String TABLE_VENTAS = "ventas";
 
    // Ventas Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_FECHA = "fecha";
    private static final String KEY_JUGADA = "jugada";
    /**
     * The create statement writes the literal "num_venta" rather than this constant, so both must
     * change together or inserts and queries on ventas fail.
     */
    private static final String KEY_NUM_VENTA = "num_venta";
 
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only ventas declares INTEGER PRIMARY KEY, which aliases the rowid, so SQLite assigns an
        // id when an insert leaves it out; the other tables have plain id columns that accept
        // duplicates and NULL.
        String CREATE_TABLE_VENTAS = "CREATE TABLE " + TABLE_VENTAS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
        		+ KEY_FECHA + " TEXT,"
        		+ KEY_JUGADA + " TEXT,"
        		+ " num_venta INTEGER)";
        db.execSQL(CREATE_TABLE_VENTAS);

        // getNumVentas counts the rows here for one fecha.
        String CREATE_TABLE_NUM_VENTAS = "CREATE TABLE num_ventas (id INTEGER,fecha TEXT)";
        db.execSQL(CREATE_TABLE_NUM_VENTAS);
        
        String CREATE_TABLE_LOTES_DISP = "CREATE TABLE lotes_disponibles (id TEXT,fecha TEXT, nombre TEXT, precio TEXT, hora_desde TEXT, hora_hasta TEXT, num_min TEXT, num_max TEXT)";
        db.execSQL(CREATE_TABLE_LOTES_DISP);

        String CREATE_TABLE_CONF_INICIAL = "CREATE TABLE config_inicial (id TEXT,puntoid TEXT, hostserver TEXT, puerto TEXT, serial TEXT, nombre_consorcio TEXT)";
        db.execSQL(CREATE_TABLE_CONF_INICIAL);
        
        // GuardarVentaFacturada never sets id or anulada, so those columns stay NULL for rows it
        // writes.
        String CREATE_TABLE_VENTAS_FACT = "CREATE TABLE ventas_facturadas (id INT,puntoid TEXT, num_venta TEXT, fecha DATE, anulada VARCHAR(4), total TEXT, num_ticket TEXT )";
        db.execSQL(CREATE_TABLE_VENTAS_FACT);
        
        String CREATE_TABLE_JUGADAS = "CREATE TABLE jugadas (id INT,num_venta TEXT,puntoid TEXT, loteria TEXT, fecha DATE, combinacion TEXT, numeros TEXT, cantidad INT, precio TEXT, total TEXT)";
        db.execSQL(CREATE_TABLE_JUGADAS);
        
        String CREATE_TABLE_PRINTERS = "CREATE TABLE printers (id INT,puntoid TEXT, dir_printer TEXT )";
        db.execSQL(CREATE_TABLE_PRINTERS);
        
        String CREATE_TABLE_DATOSCACHE = "CREATE TABLE datos_cache (id INT,fecha TEXT,key TEXT,value TEXT)";
        db.execSQL(CREATE_TABLE_DATOSCACHE);

    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VENTAS);
        // This drop list must name every table onCreate makes; a table left out would still exist
        // and its CREATE TABLE would fail during upgrade.
        db.execSQL("DROP TABLE IF EXISTS num_ventas");
        db.execSQL("DROP TABLE IF EXISTS lotes_disponibles");
        db.execSQL("DROP TABLE IF EXISTS config_inicial");
        db.execSQL("DROP TABLE IF EXISTS ventas_facturadas");
        db.execSQL("DROP TABLE IF EXISTS jugadas");
        db.execSQL("DROP TABLE IF EXISTS printers");
        db.execSQL("DROP TABLE IF EXISTS datos_cache");
        // Create tables again
        onCreate(db);
    }
    
    // Adding new venta
    void addVenta(Ventas venta) {
            // No id is put, so the INTEGER PRIMARY KEY gets the next rowid.
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_FECHA, venta.getFecha());
            values.put(KEY_JUGADA, venta.getJugada());
            // The column has INTEGER affinity, so numeric text is stored as a number.
            values.put(KEY_NUM_VENTA, venta.getNumVenta());

            // Inserting Row
            db.insert(TABLE_VENTAS, null, values);
            db.close(); // Closing database connection
    }

    
    // Adding new jugada
    public void GuardarJugada(int id, String puntoid, String loteria, String combinacion, String numeros, String num_venta ,String fecha, String cantidad, String total, String precio) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("puntoid", puntoid);
        values.put("fecha", fecha);
        values.put("num_venta", num_venta);
        values.put("total", total);
        values.put("loteria", loteria);
        values.put("combinacion", combinacion);
        values.put("numeros", numeros);
        values.put("precio", precio);
        // cantidad arrives as a String; the INT column's affinity turns numeric text into an
        // integer, other text stays text.
        values.put("cantidad", cantidad);

        // Inserting Row
        db.insert("jugadas", null, values);
        db.close(); // Closing database connection
    }
    
    
    // Adding new printer
    public void GuardarPrinter(int id, String puntoid, String dir_printer) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("puntoid", puntoid);
        values.put("dir_printer", dir_printer);
        
 
        // Inserting Row
        db.insert("printers", null, values);
        db.close(); // Closing database connection
    }
    
    // Adding new venta facturada
    public void GuardarVentaFacturada(String puntoid, String num_venta ,String fecha, float total, String num_ticket) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put("puntoid", puntoid);
        values.put("fecha", fecha);
        values.put("num_venta", num_venta);
        // The float is stored in a TEXT column, so SQLite keeps its text form, e.g. 12.5 becomes
        // "12.5".
        values.put("total", total);
        values.put("num_ticket", num_ticket);
        
        // Inserting Row
        db.insert("ventas_facturadas", null, values);
        db.close(); // Closing database connection
    }
    
    
    // Adding new GuardarConfigInicial
    public void GuardarConfigInicial(String hostserver, String puerto, String puntoid, String serial, String nom_consorcio) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put("puntoid", puntoid);
        values.put("hostserver", hostserver);
        values.put("puerto", puerto);
        values.put("serial", serial);
        values.put("nombre_consorcio", nom_consorcio);
 
        // Inserting Row
        db.insert("config_inicial", null, values);
        db.close(); // Closing database connection
    }
    
    
    // Adding new Lote
    public void GuardarLotesDisponibles(String id, String nombre, String precio, String fecha, String hora_desde, String hora_hasta, String num_min, String num_max) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        // The id is trimmed here and getInfoLotesDisponibles trims its argument too, so lookups
        // still match when the id had surrounding spaces.
        values.put("id", id.trim());
        values.put("nombre", nombre);
        values.put("fecha", fecha);
        values.put("precio", precio);
        values.put("hora_desde", hora_desde);
        values.put("hora_hasta", hora_hasta);
        values.put("num_min", num_min);
        values.put("num_max", num_max);
 
        // Inserting Row
        db.insert("lotes_disponibles", null, values);
        db.close(); // Closing database connection
    }
    
    public void GuardarDatosCache(String key, String value, String fecha) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        // Every cache row gets id 1 and nothing keys on key, so saving the same key again adds
        // another row instead of replacing it.
        values.put("id", 1);
        values.put("key", key);
        values.put("value", value);
        values.put("fecha", fecha);
 
        // Inserting Row
        db.insert("datos_cache", null, values);
        db.close(); // Closing database connection
    }
    
    
    Ventas getVenta(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // The projection fixes the order id, fecha, jugada, num_venta that the constructor below
        // reads by position.
        Cursor cursor = db.query(TABLE_VENTAS, new String[] { KEY_ID,
                KEY_FECHA, KEY_JUGADA, KEY_NUM_VENTA }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        // When no row has the id, the cursor stays before the first row and the getString calls
        // below throw.
        if (cursor != null)
            cursor.moveToFirst();
 
        Ventas venta = new Ventas(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getString(2), cursor.getString(3));
        cursor.close();
        // return venta
        return venta;
    }
 
    
    /**
     * The bound text is compared with an INTEGER-affinity column, so SQLite converts numeric text
     * first and "42" matches a stored 42.
     */
    public List<Ventas> getVentasSel(String num_venta) {
    	List<Ventas> ventaList = new ArrayList<Ventas>();
        // Select matching ventas
        String selectQuery = "SELECT  * FROM ventas WHERE num_venta = ?";
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(num_venta) });
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	Ventas venta = new Ventas();
                // SELECT * relies on the creation order of ventas: id, fecha, jugada, num_venta at
                // indexes 0 to 3.
                venta.setID(Integer.parseInt(cursor.getString(0)));
                venta.setFecha(cursor.getString(1));
                venta.setJugada(cursor.getString(2));
                venta.setNumVenta(cursor.getString(3));
                
                
                
                // Adding venta to list
                ventaList.add(venta);
            } while (cursor.moveToNext());
        }
        cursor.close();
 
        // return venta list
        return ventaList;
    }
 
    
    
    // Getting all ventas with the given num_venta
    public List<Ventas> getAllVentas(int num_venta) {
        List<Ventas> ventaList = new ArrayList<Ventas>();
        // The int is concatenated straight into the SQL text.
        String selectQuery = "SELECT  * FROM ventas WHERE num_venta ="+num_venta;
 
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns an empty list when no row matches, since moveToFirst is false.
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Ventas venta = new Ventas();
                venta.setID(Integer.parseInt(cursor.getString(0)));
                venta.setFecha(cursor.getString(1));
				venta.setJugada(cursor.getString(2));
                venta.setNumVenta(cursor.getString(3));
                
                
                // Adding venta to list
                ventaList.add(venta);
            } while (cursor.moveToNext());
        }
        cursor.close();
 
        // return venta list
        return ventaList;
    }
    
    /**
     * Returns one line per lote in the order id, fecha, nombre, precio, hora_desde, hora_hasta,
     * num_min, num_max, comma-separated and ending in "\n". Only the lotes of the given fecha are read.
     */
    public String getLotesDisponibles(String fecha) {
	   	SQLiteDatabase db = this.getWritableDatabase();

		String[] columns = new String[] { "id", "fecha", "nombre", "precio", "hora_desde", "hora_hasta", "num_min", "num_max"};
	
		Cursor cursor = db.query("lotes_disponibles", columns, "fecha = ?", new String[] { fecha }, null, null, null);
		
		String result = "";
		 
		 // Indexes are looked up once by name, so the output order is set by the concatenation
		 // below, not by the projection order.
		 int id = cursor.getColumnIndex("id"); 
		 int nombre = cursor.getColumnIndex("nombre"); 
		 int precio = cursor.getColumnIndex("precio"); 
		 int fechaIndex = cursor.getColumnIndex("fecha");
		 int hor_min = cursor.getColumnIndex("hora_desde");
		 int hor_max = cursor.getColumnIndex("hora_hasta");
		 int num_min = cursor.getColumnIndex("num_min");
		 int num_max = cursor.getColumnIndex("num_max");
		 
		 
		 // On an empty result moveToFirst leaves the cursor after the last row, the loop is
		 // skipped and "" is returned.
		 cursor.moveToFirst();
		 
		 while(cursor.isAfterLast() == false)
		 
		 {
		 
		 // A NULL column is appended as the text "null"; a lote with values L1, f, Norte, 25, 08,
		 // 20, 0, 99 gives "L1,f,Norte,25,08,20,0,99\n".
		 result = result + cursor.getString(id)+","+cursor.getString(fechaIndex)+","+cursor.getString(nombre)+","+cursor.getString(precio)+","+cursor.getString(hor_min)+","+cursor.getString(hor_max)+","+cursor.getString(num_min)+","+cursor.getString(num_max)+"\n";
		 
		 cursor.moveToNext();
		 
		 }
		 cursor.close();
	
		 return result;
    }
    
    public String getPRINTER(String PUNTOVENTA) {
	   	SQLiteDatabase db = this.getWritableDatabase();

		String[] columns = new String[] { "id", "dir_printer"};
	
		// No ORDER BY is given, so the row order and hence which printer ends up returned follows
		// SQLite's scan order.
		Cursor cursor = db.query("printers", columns, "puntoid = ?" , new String[] { PUNTOVENTA }, null, null, null);
		
		String result = "";
		 
		 int printer = cursor.getColumnIndex("dir_printer");
		 
		 cursor.moveToFirst();
		 
		 while(cursor.isAfterLast() == false)
		 
		 {
		 
		 // Each row overwrites result, so the last dir_printer read wins; with no row for the
		 // point of sale the result is "".
		 result = cursor.getString(printer);
		 
		 cursor.moveToNext();
		 
		 }
		 cursor.close();
	
		 return result;
    }
    
    
    public String getInfoLotesDisponibles(String id) {
	   	SQLiteDatabase db = this.getWritableDatabase();

		String[] columns = new String[] { "id", "fecha", "nombre", "precio", "hora_desde", "hora_hasta", "num_min", "num_max"};
	
		// The where clause trims the id to match how GuardarLotesDisponibles stored it.
		Cursor cursor = db.query("lotes_disponibles", columns, " id = ? ", new String[] { id.trim() }, null, null, null);
		
		String result = "";
		 
		 int idIndex = cursor.getColumnIndex("id"); 
		 int nombre = cursor.getColumnIndex("nombre"); 
		 int precio = cursor.getColumnIndex("precio"); 
		 int fechaIndex = cursor.getColumnIndex("fecha");
		 int hor_min = cursor.getColumnIndex("hora_desde");
		 int hor_max = cursor.getColumnIndex("hora_hasta");
		 int num_min = cursor.getColumnIndex("num_min");
		 int num_max = cursor.getColumnIndex("num_max");
		 
		 
		 cursor.moveToFirst();
		 
		 while(cursor.isAfterLast() == false)
		 
		 {
		 
		 // Every field, the last included, is followed by "#", and rows are appended with no other
		 // separator, so two matching rows give sixteen "#"-ended fields in a row.
		 result = result + cursor.getString(idIndex)+"#"+cursor.getString(fechaIndex)+"#"+cursor.getString(nombre)+"#"+cursor.getString(precio)+"#"+cursor.getString(hor_min)+"#"+cursor.getString(hor_max)+"#"+cursor.getString(num_min)+"#"+cursor.getString(num_max)+"#" ;
		 
		 cursor.moveToNext();
		 
		 }
		 cursor.close();
	
		 return result;
    }
    
    public String getConfiguracionInicial() {
    	// "0" is what callers get when the table is empty or a SQLException is caught.
    	String result = "0";
    	try 
		{
			SQLiteDatabase db = this.getWritableDatabase();
	
			String[] columns = new String[] { "puntoid", "hostserver", "puerto", "serial", "nombre_consorcio"};
		
			Cursor cursor = db.query("config_inicial", columns, null, null, null, null, null);
			
			 int id = cursor.getColumnIndex("puntoid"); 
			 int hostserver = cursor.getColumnIndex("hostserver"); 
			 int puerto = cursor.getColumnIndex("puerto"); 
			 int serial = cursor.getColumnIndex("serial");
			 int nom_cons = cursor.getColumnIndex("nombre_consorcio");
			 
			 cursor.moveToFirst();
			 
			 while(cursor.isAfterLast() == false)
			 
			 {
			 
			 // Each row replaces result, so only the last row is returned, as
			 // puntoid#hostserver#puerto#serial#nombre_consorcio followed by two "#".
			 result = cursor.getString(id)+"#"+cursor.getString(hostserver)+"#"+cursor.getString(puerto)+"#"+cursor.getString(serial)+"#"+cursor.getString(nom_cons)+"#"+"#";
			 cursor.moveToNext();
			 
			 }
			 cursor.close();
	
		}
		catch(SQLException ex) 
		{
			System.out.println("Error ConfigInicial:"+ex.getMessage());
		}
	
		 return result;
    }
    
 
    // Updating single venta
    public int updateContact(Ventas venta) {
        // fecha, jugada and num_venta are rewritten. Returns the number of rows changed, 0 when
        // the id is absent.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_FECHA, venta.getFecha());
        values.put(KEY_JUGADA, venta.getJugada());
        values.put(KEY_NUM_VENTA, venta.getNumVenta());
 
        // updating row
        return db.update("ventas", values, KEY_ID + " = ?",
                new String[] { String.valueOf(venta.getID()) });
    }
 
    // Deleting single venta
    public void deleteContact(Ventas venta) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches by id only, so every field of venta other than getID is ignored.
        db.delete("ventas", KEY_ID + " = ?",
                new String[] { String.valueOf(venta.getID()) });
        db.close();
    }
    
    // Deleting lotes for a date
    public void EliminarLotesDisponible(String fecha) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Lotes have no key column, so deleting by fecha is the way here to clear one day's rows;
        // other dates are kept.
        db.delete("lotes_disponibles", "fecha = ?",
                new String[] { fecha });
        db.close();
    }
    
    public void EliminarVentaFacturada(String num_ticket) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row with that ticket number, since num_ticket is not unique.
        db.delete("ventas_facturadas", "num_ticket = ?",
                new String[] { num_ticket });
        db.close();
    }
    
    public void EliminarJugada(int ID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // jugadas ids are not unique, so all rows sharing ID are removed.
        db.delete("jugadas", "id = ?",
                new String[] { Integer.toString(ID) });
        db.close();
    }
    
    public void EliminarConfigInicial() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows with puntoid equal to '' stay, and so do rows with NULL puntoid, because NULL != ''
        // is not true in SQL.
        db.delete("config_inicial", "puntoid !=''",
                null);
        db.close();
    }
    
    // Getting ventas count
    public int getContactsCount() {
        // The count comes from fetching every row and reading getCount, not from COUNT(*).
        String countQuery = "SELECT  * FROM ventas";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
 
        // return count
        return count;
    }


    public void InsertNumVentaNuevo(int ID, String fecha) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // KEY_FECHA and KEY_ID are reused because num_ventas has columns with the same names,
        // fecha and id.
        values.put(KEY_FECHA, fecha);
        values.put(KEY_ID, ID);
        db.insert("num_ventas", null, values);
        db.close();
    }

    /**
     * Inserts the pair into num_ventas and returns how many sale numbers it then holds for fecha.
     */
    public int getNumVentas(int ID, String fecha) {
        // The insert runs before the count, so the result includes this call's row: the first call
        // for a fecha returns 1, the third returns 3, even when the same ID is repeated.
        InsertNumVentaNuevo(ID,fecha);
        SQLiteDatabase db = this.getReadableDatabase();
        // The count covers all rows of fecha whatever their id.
        Cursor cursor = db.rawQuery("SELECT  * FROM num_ventas WHERE fecha = ?", new String[] { fecha });
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
