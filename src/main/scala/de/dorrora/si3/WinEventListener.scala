package de.dorrora.si3

import com.sun.jna.platform.win32.WinNT
import com.sun.jna.{FromNativeContext, Native, Pointer, PointerType}

import java.lang.management.ManagementFactory
import scala.annotation.nowarn

class WinEventListener {

  // Binds the @native methods below to the kernel32 exports of the same name.
  Native.register("kernel32")

  object HANDLE extends PointerType {
    override def fromNative(nativeValue: Any, context: FromNativeContext): Object = {
      val o = super.fromNative(nativeValue, context)
      if (INVALID_HANDLE_VALUE == o) return INVALID_HANDLE_VALUE
      o
    }
  }
  @native def OpenEventW(access:Int , inheritHandle:Boolean, name:com.sun.jna.WString ):WinNT.HANDLE
  @native def WaitForSingleObject(hHandle: WinNT.HANDLE, dwMilliseconds: Int):Int
  @native def CloseHandle( hObject:WinNT.HANDLE ):Boolean
  @native def CreateEventW(
    securityAttributes:Pointer , /* That would be [[SECURITY_ATTRIBUTES]] but we just pass null in our case */
    manualReset: Boolean,
    initialState: Boolean,
    name: com.sun.jna.WString
  ): WinNT.HANDLE

 // in c++ this is INVALID_HANDLE_VALUE --  #define INVALID_HANDLE_VALUE (( HANDLE)( LONG_PTR)-1)
  val INVALID_HANDLE_VALUE:WinNT.HANDLE = {
    // super.setPointer sets -1 before the throwing override can run, so the shared constant cannot
    // be changed later.
    new WinNT.HANDLE() {
      super.setPointer(

        Pointer.createConstant(-1)
      );

      override def setPointer(p: Pointer): Unit = {
        throw new UnsupportedOperationException("Immutable reference");
      }
    }
  }
  def listen(s: ServerLifecycle) = {
    // Creates the named event, waits until it is signalled and then shuts the server down.
    var result = -1
    var handle: WinNT.HANDLE = null
    try {

      val bean = ManagementFactory.getRuntimeMXBean();
      /* get name representing the running Java virtual machine.
      it is something like 93489@localhost
  */
      val jvmName = bean.getName();
      var pid = jvmName.split("@")(0).toLong
      pid = ManagementFactory.getRuntimeMXBean.getPid
      // The pid in the name lets another process signal this JVM alone.
      val handleName = "Global\\EventObject2_" + pid
      while {
        handle =
          // Auto-reset and initially unsignalled; creation is retried every 500 ms until a handle
          // comes back.
          CreateEventW(null, manualReset = false, initialState = false, new com.sun.jna.WString(handleName))
        if (handle == null) {
          System.out.print("Handle is null\n")
        } // if
        Thread.sleep(500)
        handle == null
      } do ()


      while {
        // 0 means signalled; a timeout after Int.MaxValue ms (about 24.8 days) waits again.
        result = WaitForSingleObject(handle, Int.MaxValue)
        result != 0
      } do ()
    } catch {
      case t:
        Throwable =>
        System.err.print("Event listener failed\n")
        t.printStackTrace()

    } finally {
      if (handle != null) {
        CloseHandle(handle)
      }
      @nowarn
      val success = 0
      // Any exception leaves result at -1, so only a signalled event shuts the server down.
      if (result == success) {
        s.shutdown(false)
      }
    }
  }
}
