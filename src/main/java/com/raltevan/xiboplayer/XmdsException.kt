/*
 * IOException subtype that Xmds throws for failed or faulted XMDS exchanges.
 */
package com.raltevan.xiboplayer

import java.io.IOException

class XmdsException(msg: String) : IOException(msg)
