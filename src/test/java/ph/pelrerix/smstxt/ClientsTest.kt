/*
 * Drives ClientsScreen under Robolectric and the Compose test rule against the app's real client
 * DAO. Each test seeds rows with runBlocking, acts on semantics nodes found by their text, and
 * checks both the rendered text and the stored rows. Rule order puts Host.rule outside appRule.
 * The file picker is answered with a result that carries a cache file's Uri. The XLSX case builds
 * a minimal workbook zip in memory and calls CsvImporter directly.
 */
package ph.pelrerix.smstxt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ph.pelrerix.smstxt.csv.CsvImporter
import ph.pelrerix.smstxt.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val ui = appRule()
    private val dao get() = Host.app.db.clients()
    private fun all() = runBlocking { dao.all() }

    /**
     * A taller screen lets the list compose all three cards at once, so the lookup below can see
     * every name.
     */
    @Config(qualifiers = "h800dp")
    @Test fun listShowsActiveClientsFirstWithTheirDetails() {
        runBlocking { dao.upsertAll(listOf(lot("A1", 15, "", name = "Ann", active = false), lot("B1", 5, "+639171234567", name = "zed"), lot("C1", 30, "", name = "Bob"))) }
        ui.waitFor("Inactive")
        val names = ui.onAllNodes(hasText("Ann") or hasText("zed") or hasText("Bob"), useUnmergedTree = true).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        // The two active clients come before the inactive Ann.
        assertEquals(listOf("Bob", "zed", "Ann"), names)
        // Lot B1's day 5 renders as "Due 5th" in the money line.
        ui.onNodeWithText("₱1,500.00 monthly · Due 5th").assertExists()
        // The stored "+639171234567" is shown in its display form.
        ui.onNodeWithText("09171234567").assertExists()
    }

    @Test fun importsAPickedCsvAndShowsTheSummary() {
        // Z9 belongs to the same site but is absent from the file, which is what gives
        // "Deactivated: 1" once the switch is on.
        runBlocking { dao.upsert(lot("Z9", 15, "", site = "SUNRISE HEIGHTS")) }
        val csv = File(Host.app.cacheDir, "clients.csv").apply {
            writeText("SUNRISE HEIGHTS\nLOT,LOT 2026,CLIENT,MONTHLY,RF,DUE,CONTACT\nX1,A1,Ana Cruz,1500,,15,0917 123 4567\n" +
                "X2,A2,Ben Reyes,,,20,\nX3,A2,Ben Reyes,2000,,20,09181234567\n")
        }
        ui.onNodeWithText("Import CSV / XLSX").performClick()
        val shadow = shadowOf(ui.activity)
        // Delivers the file's Uri as the result of the picker the button just started.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        ui.waitFor("Import clients?")
        // The remove-missing switch is the only toggleable node in the confirm dialog.
        ui.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        ui.onNodeWithText("Import").performClick()
        ui.waitFor("Import finished")
        listOf("Site: SUNRISE HEIGHTS", "Rows: 3", "Added 2 · Updated 0 · Unchanged 0", "Duplicates in file: 1",
            "Numbers matched: 2 · Missing: 0", "By due day: Due 15: 1, Due 20: 1", "Deactivated: 1").forEach { ui.onNodeWithText(it).assertExists() }
        ui.onNodeWithText("Line 5: Duplicate Lot A2 in sheet – updated with latest row").assertExists()
        ui.onNodeWithText("OK").performClick()
        // Z9 is gone from the active set, and the lots are keyed by the LOT 2026 column, A1 and
        // A2, with their numbers normalized.
        assertEquals(mapOf("A1" to "+639171234567", "A2" to "+639181234567"), all().filter { it.active }.associate { it.lot to it.phone })
    }

    @Test fun xlsxTakesANumberFoundOnlyInTheCompanionSheet() {
        // Inline-string cells carry their own text, so the workbook needs no shared-strings part.
        fun sheet(vararg rows: List<String>) = "<worksheet><sheetData>" + rows.joinToString("") { r ->
            "<row>" + r.joinToString("") { "<c t=\"inlineStr\"><is><t>$it</t></is></c>" } + "</row>" } + "</sheetData></worksheet>"
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                mapOf("xl/workbook.xml" to "<workbook><sheets><sheet name=\"Summary 5.10.15\"/><sheet name=\"Site Masterlist\"/></sheets></workbook>",
                    "xl/worksheets/sheet1.xml" to sheet(listOf("NORTH PARK"), listOf("LOT", "LOT 2026", "CLIENT", "MONTHLY", "RF", "DUE"), listOf("X7", "B-07", "Carla Diaz", "2,500", "", "10")),
                    "xl/worksheets/sheet2.xml" to sheet(listOf("LOT", "OWNER", "MOBILE"), listOf("B-07", "Carla Diaz", "0918 765 4321"))
                ).forEach { (name, xml) -> zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()); zip.closeEntry() }
            }
        }.toByteArray()
        // Calls the importer without the UI, with removeMissing off.
        val r = runBlocking { CsvImporter.importBytes(bytes, "north.xlsx", removeMissing = false) }
        assertEquals(listOf("Summary 5.10.15", "Site Masterlist", "NORTH PARK", "1 added", "1 matched"),
            listOf(r.summarySheet, r.masterlistSheet, r.siteName, "${r.added} added", "${r.matchedPhones} matched"))
        // The key joins site and lot as "NORTH PARK|B-07". "2,500" parses to 2500.0, and "0918 765
        // 4321" becomes "+639187654321".
        assertEquals(listOf("NORTH PARK|B-07", "+639187654321", "2500.0", "10"), all().single().let { listOf(it.lotKey, it.phone, "${it.amount}", "${it.dueDay}") })
    }

    @Test fun addsAndEditsAClient() {
        runBlocking { dao.upsert(lot("B9", 5, "", name = "Ana Cruz")) }
        ui.onNodeWithText("Add client").performClick()
        ui.onNodeWithText("Lot").performTextInput("A1")
        ui.onNodeWithText("Site").performTextInput("S1")
        ui.onNodeWithText("Client name").performTextInput("Ana Cruz")
        ui.onNodeWithText("Mobile number").performTextInput("0917-123-4567")
        // The amount is still blank here, so Save stays disabled.
        ui.onNodeWithText("Save").assertIsNotEnabled()
        ui.onNodeWithText("Monthly amount").performTextInput("abc")
        // "abc" does not parse as a number, so Save stays disabled.
        ui.onNodeWithText("Save").assertIsNotEnabled()
        ui.onNodeWithText("Monthly amount").performTextClearance()
        ui.onNodeWithText("Monthly amount").performTextInput("1750.5")
        // The chip may lie below the dialog's visible area, so it is scrolled into view first.
        ui.onNodeWithText("Due 20").performScrollTo().performClick()
        ui.onNodeWithText("Save").assertIsEnabled().performClick()
        ui.waitFor("Lot A1")
        // updatedAt is zeroed on both sides, so the write time does not affect the comparison.
        assertEquals(lot("A1", 20, "+639171234567", name = "Ana Cruz").copy(amount = 1750.5, updatedAt = 0), all().single { it.lot == "A1" }.copy(updatedAt = 0))

        ui.onNodeWithText("Lot A1").performClick()
        // Finds the Lot field by its current value, "A1".
        ui.onNodeWithText("A1").performTextClearance()
        ui.onNodeWithText("Lot").performTextInput("A2")
        val toggles = ui.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
        toggles[0].performScrollTo().performClick() // active off
        toggles[1].performScrollTo().performClick() // number to all lots of this client
        ui.onNodeWithText("Save").performClick()
        ui.waitFor("Lot A2")
        // Renaming A1 to A2 replaces the old row instead of adding one beside it.
        assertNull(all().find { it.lot == "A1" })
        // Applying the number to all of Ana Cruz's lots copies it to B9, which stays active while
        // A2 is now inactive.
        assertEquals(mapOf("A2" to ("+639171234567" to false), "B9" to ("+639171234567" to true)), all().associate { it.lot to (it.phone to it.active) })
    }

    @Test fun deletesAClient() {
        runBlocking { dao.upsertAll(listOf(lot("A1", 5, ""), lot("A2", 5, ""))) }
        ui.waitFor("Lot A1")
        ui.onNodeWithText("Lot A1").performClick()
        ui.onNodeWithText("Delete").performClick()
        // The delete runs in a launched coroutine, so the test polls until one row remains.
        Host.runUntil(10) { all().size == 1 }
        assertEquals("A2", all().single().lot)
    }
}
