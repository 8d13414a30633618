/*
 * Exercises DatabaseHandler on the Robolectric application context: sales are added, filtered by
 * sale number, updated and deleted; lotes are saved, listed per fecha and removed; and the
 * configuration and printer tables return their last saved row.
 */
package com.mirivo.multirecpos.Printer;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    @Test
    public void salesAreAddedListedUpdatedAndDeleted() {
        db.addVenta(new Ventas("2026-12-17", "12-34", "101"));
        db.addVenta(new Ventas("2026-12-17", "56-78", "102"));

        // getAllVentas filters by sale number, so only the second sale comes back.
        List<Ventas> found = db.getAllVentas(102);
        assertEquals(1, found.size());
        Ventas venta = found.get(0);
        assertEquals("56-78", venta.getJugada());
        assertEquals("102", venta.getNumVenta());

        venta.setNumVenta("103");
        // updateContact returns the number of rows changed, one here.
        assertEquals(1, db.updateContact(venta));
        assertEquals("103", db.getVenta(venta.getID()).getNumVenta());
        assertEquals(1, db.getVentasSel("103").size());
        assertEquals("101", db.getVentasSel("101").get(0).getNumVenta());

        db.deleteContact(venta);
        // Deleting one of the two sales leaves one row.
        assertEquals(1, db.getContactsCount());
    }

    @Test
    public void numVentasCountsTheSaleNumbersOfEachFecha() {
        // These counts are asserted without adding any sale in this test.
        assertEquals(1, db.getNumVentas(101, "2026-12-17"));
        assertEquals(2, db.getNumVentas(102, "2026-12-17"));
        assertEquals(1, db.getNumVentas(103, "2026-12-18"));
    }

    @Test
    public void lotesAreListedForTheirFechaOnly() {
        // The padded " 7 " lists as 7 and the lookup "9 " finds 9, so spaces around the number
        // don't block saving or lookup.
        db.GuardarLotesDisponibles(" 7 ", "Real", "25", "2026-12-17", "08:00", "12:00", "00", "99");
        db.GuardarLotesDisponibles("8", "Nacional", "30", "2026-12-17", "09:00", "20:00", "00", "99");
        db.GuardarLotesDisponibles("9", "Leidsa", "20", "2026-12-18", "10:00", "21:00", "00", "99");

        // Rows are comma-separated with the fecha moved to second place, one line each; the lote
        // under the other fecha is left out.
        assertEquals("7,2026-12-17,Real,25,08:00,12:00,00,99\n8,2026-12-17,Nacional,30,09:00,20:00,00,99\n",
                db.getLotesDisponibles("2026-12-17"));
        // The single-lote form joins the same fields with # and ends with one.
        assertEquals("9#2026-12-18#Leidsa#20#10:00#21:00#00#99#", db.getInfoLotesDisponibles("9 "));

        db.EliminarLotesDisponible("2026-12-17");
        assertEquals("", db.getLotesDisponibles("2026-12-17"));
        assertEquals("", db.getInfoLotesDisponibles("7"));
    }

    @Test
    public void configurationAndPrinterReturnTheLastRow() {
        // "0" marks an empty configuration table.
        assertEquals("0", db.getConfiguracionInicial());
        db.GuardarConfigInicial("host1", "5050", "0136", "S1", "Uno");
        db.GuardarConfigInicial("host2", "6060", "0137", "S2", "Dos");
        // Only the second save shows, with its third argument first.
        assertEquals("0137#host2#6060#S2#Dos##", db.getConfiguracionInicial());
        db.EliminarConfigInicial();
        assertEquals("0", db.getConfiguracionInicial());

        assertEquals("", db.getPRINTER("0136"));
        db.GuardarPrinter(1, "0136", "00:11:22:33:44:55");
        db.GuardarPrinter(2, "0136", "66:77:88:99:AA:BB");
        db.GuardarPrinter(3, "0137", "CC:DD:EE:FF:00:11");
        // Two printers share the first key; the later one is returned and the row under the other
        // key is ignored.
        assertEquals("66:77:88:99:AA:BB", db.getPRINTER("0136"));
    }
}
