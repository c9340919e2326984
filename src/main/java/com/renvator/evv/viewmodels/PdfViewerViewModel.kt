/*
 * Keeps the shown PDF page index while the viewer's ViewModel lives.
 */
package com.renvator.evv.viewmodels

import androidx.lifecycle.ViewModel

class PdfViewerViewModel : ViewModel() {
    var pageIndex: Int = 0
}
