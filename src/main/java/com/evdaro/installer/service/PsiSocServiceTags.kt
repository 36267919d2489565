/*
 * Holds a private log-tag constant string for the PsiSoc service.
 */
package com.evdaro.installer.service

class PsiSocServiceTags {
    companion object {
        private const val TAG = "PsiSocService"
    }
}
