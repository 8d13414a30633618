/*
 * Builds date and date-time strings from the device clock through Calendar in several layouts, and
 * returns fixed strings for the server and the point-of-sale id. Each date method reads its own
 * Calendar instance, so two separate calls made around midnight can disagree on the day. Month is
 * always converted from Calendar's zero-based field by adding 1, but padding of the day and time
 * parts differs from method to method.
 */
package com.mirivo.multirecpos.Printer;

import java.util.Calendar;
import java.util.Locale;

public class Configuracion {
	public String GetUrlServer(){
		return "http://10.0.0.9:5050";
	}
	
	public String GenerarNumVenta() {
		// Each field after the year is padded to two digits. HOUR_OF_DAY is the 24-hour field
		// (0–23). Month 3, day 7, 9:05:02 gives year + "0307090502".
		Calendar c = Calendar.getInstance();
		int AnnioActual = c.get(Calendar.YEAR);
		int MesActual = c.get(Calendar.MONTH) + 1;
		int DiaHoyActual = c.get(Calendar.DAY_OF_MONTH);

		int Hora = c.get(Calendar.HOUR_OF_DAY);
		int Minutos = c.get(Calendar.MINUTE);
		int Segundos = c.get(Calendar.SECOND);

		String numVentaGen = String.format(Locale.ROOT, "%d%02d%02d%02d%02d%02d", AnnioActual, MesActual, DiaHoyActual, Hora, Minutos, Segundos);
		return numVentaGen;
	}

	public String getPuntoVentaID() {
		return "0136";
	}

	public String getFechaActual() {
		Calendar c = Calendar.getInstance();
		int AnnioActual = c.get(Calendar.YEAR);
		int MesActual = c.get(Calendar.MONTH) + 1;
		// "%2s" right-aligns the number in two characters and the spaces become zeros: 3 gives "
		// 3" then "03", 12 stays "12".
		String MesActualNombre = String.format("%2s", MesActual).replace(' ','0');
		int DiaHoyActual = c.get(Calendar.DAY_OF_MONTH);
		
		// Only the month is padded, so month 3 day 7 gives year + "-03-7".
		String fecha = AnnioActual+"-"+MesActualNombre+"-"+DiaHoyActual;
		return fecha;
	}

    public static String getFechaActualSinSpacios() {
        Calendar c = Calendar.getInstance();
        int AnnioActual = c.get(Calendar.YEAR);
        int MesActual = c.get(Calendar.MONTH) + 1;
        String MesActualNombre = String.format("%2s", MesActual).replace(' ','0');
        int DiaHoyActual = c.get(Calendar.DAY_OF_MONTH);

        // Month and day are both padded, so month 3 day 7 gives year + "0307", eight characters
        // for a four-digit year.
        String fecha = AnnioActual+""+MesActualNombre+""+String.format("%2s", DiaHoyActual).replace(' ','0');
        return fecha;
    }
	
	public static String getFechaActual2() {
        Calendar c = Calendar.getInstance();
        int AnnioActual = c.get(Calendar.YEAR);
        int MesActual = c.get(Calendar.MONTH) + 1;
        String MesActualNombre = String.format("%2s", MesActual).replace(' ','0');
        int DiaHoyActual = c.get(Calendar.DAY_OF_MONTH);

        // Day comes first and is not padded, so month 3 day 7 gives "7/03/" + year.
        String fecha2 = DiaHoyActual+"/"+MesActualNombre+"/"+AnnioActual;
        return fecha2;
    }
	
	
	
	public String getFechaHoraActual() {
		Calendar c = Calendar.getInstance();
		int AnnioActual = c.get(Calendar.YEAR);
		int MesActual = c.get(Calendar.MONTH) + 1;
		String MesActualNombre = String.format("%2s", MesActual).replace(' ','0');
		int DiaHoyActual = c.get(Calendar.DAY_OF_MONTH);
		
		int Hora = c.get(Calendar.HOUR_OF_DAY);
		int Minutos = c.get(Calendar.MINUTE);
		int Segundos = c.get(Calendar.SECOND);
		
		// The time fields are not padded, so 9:05:02 prints as "9:5:2".
		String fecha = DiaHoyActual+"/"+MesActualNombre+"/"+AnnioActual+" "+Hora+":"+Minutos+":"+Segundos;
		return fecha;
	}

}
