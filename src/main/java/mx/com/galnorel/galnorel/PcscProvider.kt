/*
 * Adapts an Android IsoDep tag to the EMV parser's provider interface by forwarding command APDUs
 * to the card and reporting the card's answer-to-reset bytes.
 */
package mx.com.galnorel.galnorel

import android.nfc.tech.IsoDep

import com.github.devnied.emvnfccard.exception.CommunicationException
import com.github.devnied.emvnfccard.parser.IProvider

import java.io.IOException

class PcscProvider : IProvider {

    /**
     * Must be set through setmTagCom before transceive or getAt is called, or the lateinit access
     * throws.
     */
    private lateinit var mTagCom: IsoDep

    @Throws(CommunicationException::class)
    override fun transceive(pCommand: ByteArray): ByteArray? {
        // exchange APDU
        return try {
            if (mTagCom.isConnected) mTagCom.transceive(pCommand) else null
        } catch (e: IOException) {
            throw CommunicationException(e.message)
        }
    }

    override fun getAt(): ByteArray {

        // Falls back to the higher-layer response when the tag has no historical bytes.
        return mTagCom.historicalBytes ?: mTagCom.hiLayerResponse
    }

    fun setmTagCom(mTagCom: IsoDep) {
        this.mTagCom = mTagCom
    }
}
