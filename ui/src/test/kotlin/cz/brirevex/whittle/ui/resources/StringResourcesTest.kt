/*
 * Checks that generated string accessors load their English text and fill format arguments in
 * order.
 */
package cz.brirevex.whittle.ui.resources

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import kotlin.test.Test
import kotlin.test.assertEquals

class StringResourcesTest {
    @Test
    fun accessorReadsItsRecordFromTheCvrAndFillsArguments() = runBlocking {
        assertEquals("Your account already has 3 tasks and 5 notes.", getString(Res.string.merge_account_has, 3, 5))
        assertEquals("Wrong password.", getString(Res.string.vault_error_wrong_password))
    }
}
