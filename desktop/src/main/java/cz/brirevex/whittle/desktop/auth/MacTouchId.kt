package cz.brirevex.whittle.desktop.auth

import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

import cz.brirevex.whittle.core.sync.vault.UserPresence

import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume

/**
 * Touch ID gate for the vault key, macOS only, via **LocalAuthentication** through JNA (no extra
 * native library — we call the ObjC runtime directly).
 *
 * `evaluatePolicy:localizedReason:reply:` shows the system Touch ID / password sheet and calls our
 * ObjC block with the result. We hand it a **real ObjC block** built in JNA (layout + invoke
 * trampoline); each `Pending` keeps its callback + descriptor + ObjC objects alive until the reply
 * fires, so nothing is GC'd mid-flight. If the policy can't be evaluated, [isAvailable] is false.
 */
class MacTouchId : UserPresence {

    override val name = "Touch ID"

    /** Whether the device-owner policy can be evaluated — probed once, cached. */
    private val available: Boolean by lazy { runCatching { canEvaluate() }.getOrDefault(false) }
    override val isAvailable: Boolean get() = available

    private val objc by lazy { NativeLibrary.getInstance("objc") }
    private val msgSend by lazy { objc.getFunction("objc_msgSend") }

    init {
        // Load LocalAuthentication so its classes are registered with the ObjC runtime.
        runCatching { NativeLibrary.getInstance("/System/Library/Frameworks/LocalAuthentication.framework/LocalAuthentication") }
    }

    /** Keeps every in-flight verification's callback + ObjC objects reachable until it completes. */
    private val inFlight = Collections.synchronizedSet(mutableSetOf<Pending>())

    /** Coroutine facade — bridges the async ObjC block into [suspendCancellableCoroutine]. */
    override suspend fun verify(reason: String): Boolean = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { cont ->
            val pending = Pending { ok -> if (cont.isActive) cont.resume(ok) }
            try {
                evaluate(reason, pending)
            } catch (t: Throwable) {
                // evaluate may throw after storing context or string, so this frees whatever was
                // created.
                pending.release()
                if (cont.isActive) cont.resume(false)
            }
        }
    }

    /**
     * Uses the same cached probe and is never re-evaluated.
     */
    override val isAvailableNow: Boolean get() = available

    private fun cls(name: String): Pointer =
        objc.getFunction("objc_getClass").invokePointer(arrayOf(name))

    private fun sel(name: String): Pointer =
        objc.getFunction("sel_registerName").invokePointer(arrayOf(name))

    private fun newContext(): Pointer = msgSend.invokePointer(arrayOf(cls("LAContext"), sel("new")))

    private fun canEvaluate(): Boolean {
        val ctx = newContext()
        try {
            // The BOOL return is read as an int and masked to its low byte.
            val ok = msgSend.invokeInt(arrayOf(ctx, sel("canEvaluatePolicy:error:"), POLICY_DEVICE_OWNER, Pointer.NULL))
            // A BOOL is one byte, and the upper bytes of the returned int are not defined, hence
            // the mask.
            return ok and 0xFF != 0
        } finally {
            releaseObject(ctx)
        }
    }

    private fun evaluate(reason: String, pending: Pending) {
        val ctx = newContext()
        pending.context = ctx

        val utf8 = reason.toByteArray(Charsets.UTF_8)
        val cString = Memory(utf8.size + 1L)
        cString.write(0, utf8, 0, utf8.size)
        // initWithUTF8String needs a NUL terminator, so "Unlock" takes 6 bytes plus 1, which is 7.
        cString.setByte(utf8.size.toLong(), 0)

        // [[NSString alloc] initWithUTF8String:reason]
        val alloc = msgSend.invokePointer(arrayOf(cls("NSString"), sel("alloc")))
        // alloc/init returns an owned reference, and Pending.release balances it.
        val nsString = msgSend.invokePointer(arrayOf(alloc, sel("initWithUTF8String:"), cString))
        pending.string = nsString

        // The reply runs later on another thread, so cleanup happens in the callback and not here.
        msgSend.invokeVoid(arrayOf(ctx, sel("evaluatePolicy:localizedReason:reply:"), POLICY_DEVICE_OWNER, nsString, pending.block))
    }

    private fun releaseObject(obj: Pointer?) {
        if (obj != null && obj != Pointer.NULL) msgSend.invokeVoid(arrayOf(obj, sel("release")))
    }

    /**
     * A live verification: its reply callback, the block descriptor, the ObjC objects, and the block
     * itself — all referenced so GC can't reclaim them until the reply has run.
     */
    private inner class Pending(val onResult: (Boolean) -> Unit) {
        var context: Pointer? = null
        var string: Pointer? = null

        /** The reply(block, BOOL success, NSError error) callback. Arg 0 = the block pointer itself. */
        private val callback = object : ReplyBlock {
            override fun invoke(block: Pointer?, success: Byte, error: Pointer?) {
                // Release comes before the result is delivered, so cleanup has already happened
                // when the coroutine resumes.
                release()
                onResult(success.toInt() != 0)
            }
        }

        /** ObjC Block descriptor: { reserved: ulong, size: ulong }. */
        private val descriptor = Memory(16L).apply {
            setLong(0, 0L) // reserved
            // Must equal the block layout size of 32 bytes.
            setLong(8, BLOCK_SIZE) //  sizeof(block)
        }

        /** Global ObjC block: { isa, flags, reserved, invoke, descriptor }. 32 bytes on 64-bit. */
        val block = run {
            val mem = Memory(BLOCK_SIZE)
            // A global-block isa with BLOCK_IS_GLOBAL tells the runtime to treat this memory as a
            // static block.
            val isa = NativeLibrary.getInstance("System").getGlobalVariableAddress("_NSConcreteGlobalBlock")
            mem.setPointer(0, isa) //                   isa
            mem.setInt(8, BLOCK_IS_GLOBAL) //         flags
            mem.setInt(12, 0) //                        reserved
            // The native pointer stays valid only while callback is reachable, which is why
            // Pending holds it through inFlight.
            mem.setPointer(16, CallbackReference.getFunctionPointer(callback)) //  invoke
            mem.setPointer(24, descriptor) //  descriptor
            mem
        }

        init {
            inFlight.add(this)
        }

        fun release() {
            // remove returns true only for the first caller, so the ObjC objects are released
            // once, whether the reply or the failure path in verify gets here first.
            if (inFlight.remove(this)) {
                releaseObject(string)
                releaseObject(context)
            }
        }
    }

    /** `void (^)(BOOL success, NSError *error)` — the trampoline receives the block pointer first. */
    private fun interface ReplyBlock : Callback {
        operator fun invoke(block: Pointer?, success: Byte, error: Pointer?)
    }

    private companion object {
        const val POLICY_DEVICE_OWNER = 2L //  LAPolicyDeviceOwnerAuthentication
        /**
         * 1 shl 28 = 0x10000000.
         */
        const val BLOCK_IS_GLOBAL = 1 shl 28 //  BLOCK_IS_GLOBAL flag
        const val BLOCK_SIZE = 32L // 8 isa + 4 flags + 4 reserved + 8 invoke + 8 descriptor
    }
}
