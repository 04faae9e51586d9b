/*
 * On logout, only storage.clearSession is called; nothing else is reset here.
 */
package vn.brareto.algaesmart.viewmodel

internal fun AlgaeSmartViewModel.logoutClearSession() {
        storage.clearSession()
    }
