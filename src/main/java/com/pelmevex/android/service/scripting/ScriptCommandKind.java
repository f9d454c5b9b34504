/*
 * Command kinds the bridge script sends by name; renaming one breaks Builder's script.
 */
package com.pelmevex.android.service.scripting;

public enum ScriptCommandKind {
    Create,
    GetProperty,
    SetProperty,
    Method,
    Destroy
}
