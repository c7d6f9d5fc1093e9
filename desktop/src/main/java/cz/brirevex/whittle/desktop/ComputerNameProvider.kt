/*
 * Exposes computerName() as a plain () -> String, calling it on every invocation.
 */
package cz.brirevex.whittle.desktop

internal object ComputerNameProvider : () -> String {
    override fun invoke(): String = computerName()
}
