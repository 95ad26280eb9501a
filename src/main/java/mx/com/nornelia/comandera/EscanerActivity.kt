package mx.com.nornelia.comandera

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** Lector de códigos de barras y QR con la vista `capture_qr`. */
class EscanerActivity : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.capture_qr)
        return findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)!!
    }
}
