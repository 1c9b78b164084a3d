/*
 * Checks the payment-app integration library from both sides: BPIntentBuilder turning a sale into
 * an Intent, and BPPaymentResponse reading the Intent that the payment app hands back. Robolectric
 * supplies real Intent extras, so the tests read back exactly what build() stored and give
 * parseResult hand-made Intents.
 */
package com.rentetor.libs.integration

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

/** Job 21: the payment-app integration library. */
@RunWith(RobolectricTestRunner::class)
class IntegracionTest {
    /**
     * A sale that passes every check of build(); each failure case below unsets one field, so its
     * message names only that field. The amount 10.005 has three decimals to exercise rounding.
     */
    private fun venta() = BPIntentBuilder().setTransactionType(BPIntentBuilder.TRANSACTION_TYPE_SALE)
        .setUserToken("u").setAmount(BigDecimal("10.005")).setIdentifier("P1")

    @Test
    fun buildValidaYRedondea() {
        // A missing transaction type or token raises IllegalArgumentException, while a missing
        // amount or identifier raises IllegalStateException; both the exception type and the
        // message are pinned.
        assertEquals("Transaction type was not set",
            assertThrows(IllegalArgumentException::class.java) { BPIntentBuilder().setUserToken("u").build() }.message)
        assertEquals("Must use a token for this operation",
            assertThrows(IllegalArgumentException::class.java) { venta().setUserToken(null).build() }.message)
        assertEquals("Must specify an amount",
            assertThrows(IllegalStateException::class.java) { venta().setAmount(null).build() }.message)
        assertEquals("Must specify an identifier",
            assertThrows(IllegalStateException::class.java) { venta().setIdentifier(null).build() }.message)

        val i = venta().build()
        assertEquals(BPIntentBuilder.INTEGRATION_ACTION_RENTETOR, i.action)
        // The amount goes out as text with two decimals, and 10.005 becomes "10.01", so the half
        // is rounded up.
        assertEquals("10.01", i.getStringExtra("amount"))
        // Optional extras that were never set are left out rather than written with a default.
        // hidePrinter is read with a default of true, so reading false proves that it was stored.
        assertEquals(listOf(false, false, false), listOf("tip", "msi", "devicetoken").map { i.hasExtra(it) })
        assertFalse(i.getBooleanExtra("hidePrinter", true))
        // The later setTransactionType replaces the sale type. A tip of 7 is written as "7.00", 0
        // deferred payments is still sent as msi, and a refund goes out as "devolucion".
        val con = venta().setTip(BigDecimal("7")).setDeferredPayments(0).setTransactionType(BPIntentBuilder.TRANSACTION_TYPE_REFUND).build()
        assertEquals(listOf("7.00", "devolucion"), listOf(con.getStringExtra("tip"), con.getStringExtra("transaction")))
        assertEquals(0, con.getIntExtra("msi", -1))
    }

    @Test
    fun parseResultAprobadoDeclinadoYSinDatos() {
        val aprobado = BPPaymentResponse.parseResult(Intent().putExtra("result", "aprobada").putExtra("amount", "100.005")
            .putExtra("creditcard", "4242").putExtra("authorization", "A1"))
        assertEquals(BPPaymentResponse.TRANSACTION_RESULT_APPROVED, aprobado.transactionResult)
        // On the response side, 100.005 reads as 100.00, so the half is not rounded up the way
        // build() does it.
        assertEquals(BigDecimal("100.00"), aprobado.amount)
        assertEquals(BigDecimal.ZERO, aprobado.tip)
        // Absent optional fields read as defaults: the tip is ZERO and msiPayments is -1.
        assertEquals(-1, aprobado.msiPayments)
        assertEquals(listOf("4242", "A1"), listOf(aprobado.cardNumber, aprobado.authorization))

        // The result "error" maps to DECLINED, and statusinfo passes through as statusInfo.
        val declinado = BPPaymentResponse.parseResult(Intent().putExtra("result", "error").putExtra("statusinfo", "Tarjeta vencida"))
        assertEquals(BPPaymentResponse.TRANSACTION_RESULT_DECLINED, declinado.transactionResult)
        assertEquals("Tarjeta vencida", declinado.statusInfo)

        // A null Intent and an Intent with no extras are handled alike: the result is UNKNOWN with
        // a fixed message and no card data, and nothing is thrown.
        for (sinDatos in listOf(null, Intent())) {
            val r = BPPaymentResponse.parseResult(sinDatos)
            assertEquals(BPPaymentResponse.TRANSACTION_RESULT_UNKNOWN, r.transactionResult)
            assertEquals("No transaction data was provided", r.statusInfo)
            assertNull(r.cardNumber)
        }
    }
}
