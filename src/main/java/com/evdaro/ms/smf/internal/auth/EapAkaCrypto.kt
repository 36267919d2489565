/*
 * Parses EAP and EAP-AKA packets from raw bytes, builds a Base64 EAP identity packet from an IMSI,
 * and derives a 16-byte key from an IMSI plus a USIM response. EapPacket.parse reads the fixed
 * 5-byte header, and EapAkaPacket.parse reuses it. When the type byte is 23, EapAkaPacket.parse
 * strips a 3-byte header and hands the remaining bytes to parseAttributes, which stores attributes
 * by id in a SparseArray. deriveKey does not use the packet classes: it pulls IK and CK out of
 * length-prefixed fields, hashes them with the IMSI, and expands that digest with a SHA-1-based
 * generator into 160 bytes.
 */
package com.evdaro.ms.smf.internal.auth

import android.util.Base64
import android.util.SparseArray
import com.evdaro.ms.smf.internal.util.HexUtil
import java.math.BigInteger
import java.nio.ByteBuffer

/*
 * Class for encoding the IMSI identity and deriving the eap-aka key
 *
 */

object EapAkaCrypto
{
  class Attribute 
  {
    var id            = 0
    // Total attribute size in bytes, including its id and length bytes; a length byte of 3 gives
    // 12, so dataLength is 10.
    var length        = 0
    var data          = ByteArray(0)
    var dataLength    = 0
      
    override
    fun toString():String 
    {
      return """[ ATTRIBUTE { id: $id, length: $length, data: ${HexUtil.toHex(data)} } ]"""
    }
  }// end of attribute class
  

  class EapHeader
  {
    var code        = 0
    
    var identifier  = 0
    
    var length      = 0   // UINT16
    
    var type        = 0
    
    override
    fun toString():String
    {
      return """[ EAP HEADER { code: $code, """ +
             """identifier: $identifier, """ +
             """length: $length, """ +
             """type: $type } ]"""
      
    }
  }

  class AkaHeader
  {
    var subtype     = 0
    
    override
    fun toString():String
    {
      return """[ AKA HEADER { subtype: $subtype } ]""";
      
    }
  }

  /**
   * class for eap packet creation.
   */
  open class EapPacket
  {
    var eapHeader = EapHeader()
    
    var typeData: ByteArray? = null
    
    override
    fun toString():String
    {
      return "[ EAP PACKET { eapHeader: "      + eapHeader.toString() + ", " +
             "type-data: "   + HexUtil.toHex(typeData)    + " } ]"
    }
    
    companion object EapPacketFactory
    {
      // Returns null for null, empty or shorter-than-5-byte input; otherwise it never fails.
      fun parse( eapPacketData:ByteArray? ): EapPacket?
      {
        if(null == eapPacketData || 0 == eapPacketData.size) return null
          
        // eap packet header is 5 bytes so that's our lower limit
        if( 5 > eapPacketData.size ) return null
        
        val eap_p = EapPacket()
          
        eap_p.eapHeader = EapHeader()
        
        eap_p.eapHeader!!.code       = eapPacketData[0].toInt()
        
        eap_p.eapHeader!!.identifier = eapPacketData[1].toInt()

        // Bytes 2 and 3 are read big-endian, ByteBuffer's default order, so 0x00 0x2C gives 44;
        // the value is not checked against the array size.
        val lengthBytes = byteArrayOf(eapPacketData[2], eapPacketData[3])
        val wrapped = ByteBuffer.wrap(lengthBytes)
        val length = wrapped.short

        eap_p.eapHeader!!.length     = length.toInt()

        eap_p.eapHeader!!.type       = eapPacketData[4].toInt()
        
        // Everything after the 5 header bytes becomes typeData, an empty array for an exactly
        // 5-byte packet.
        eap_p.typeData = eapPacketData.copyOfRange(5, eapPacketData.size)
        
        return eap_p
      }
    }
  }

  /**
   * class for aka packet creation
   */
  class EapAkaPacket:EapPacket()
  {
    var akaHeader  = null as AkaHeader?
    
    var attributes = SparseArray<Attribute>()
    
    override
      fun toString():String
    {
      return "[ EAP PACKET "  +
          "{ eap-header: "    + eapHeader.toString() + ", " +
            "aka-header: "    + akaHeader           + ", " +
            "type-data: "     + HexUtil.toHex(typeData)       + " } ]"
    }
    
    companion object PARSER
    {
      fun parse( eapPacketData:ByteArray? ): EapAkaPacket?
      {
        val eap_aka_p:EapAkaPacket = EapAkaPacket()
          
        // A null from the base parser propagates, so the same length rules apply here.
        val eap_p = EapPacket.parse( eapPacketData ) ?: return null

        eap_aka_p.eapHeader = eap_p.eapHeader
        
        val eap_data = eap_p.typeData
          
        // A packet with no bytes after the EAP header yields null rather than an empty packet.
        if(null == eap_data || 0 == eap_data.size)  return null

        var offset = 0
        // Only type 23 carries the 3-byte header; for any other type, attributes start at the
        // first type-data byte and akaHeader stays null.
        if( 23 == eap_p.eapHeader!!.type )
        {
          // AKA header: subtype and two reserved bytes
          if( 3 > eap_data.size ) return null
          
          eap_aka_p.akaHeader = AkaHeader()
          
          eap_aka_p.akaHeader!!.subtype = eap_data[0].toInt()
          
          offset = 3
        }
        
        // When the header is all there is, the packet returns with typeData still null and no
        // attributes.
        if( offset >= eap_data.size ) return eap_aka_p

        // typeData is replaced by the bytes after the header, so it holds only the attribute area.
        eap_aka_p.typeData =
          eap_data.copyOfRange(offset,eap_data.size)
        
        eap_aka_p.attributes = parseAttributes( eap_aka_p.typeData )
        
        return eap_aka_p
      }
      
      // Walks id, length and data triples, where the length byte counts 4-byte blocks; the walk
      // stops at the first truncated or malformed attribute and keeps the ones parsed before it.
      private fun parseAttributes( eap_aka_data: ByteArray? ): SparseArray<Attribute> 
      {
        if( null == eap_aka_data || 0 == eap_aka_data.size ) return SparseArray(0)
          
        var offset = 0

        val attributes_ = SparseArray<Attribute>()

        while(offset < eap_aka_data.size)
        {
          val attr_ = Attribute()

          attr_.id = eap_aka_data[offset++].toInt() and 0xFF

          // A trailing id byte with no length byte is dropped.
          if(offset >= eap_aka_data.size) break

          // length is the overall length, in 4-byte blocks
          attr_.length = (eap_aka_data[offset++].toInt() and 0xFF) * 4

          // the id and length bytes are not part of the data
          attr_.dataLength = attr_.length - 2

          // A length byte of 0 gives dataLength -2 and stops the walk, as does data running past
          // the end; bytes [1,2,a,b,c,d,e,f] give id 1, length 8 and 6 data bytes.
          if(attr_.dataLength < 0
              || offset >= eap_aka_data.size
              || offset + attr_.dataLength > eap_aka_data.size)
            break
          
          attr_.data = eap_aka_data.copyOfRange(offset, offset+attr_.dataLength)
          
          offset += attr_.dataLength

          // A repeated id overwrites the earlier attribute.
          attributes_.put(attr_.id, attr_)
        }
        return attributes_
      }
    }
  }// end of eapakapacket class
  
  /**
   * Builds the Base64 EAP identity packet for the given IMSI
   */
  fun encodeImsi(imsi:String): String? 
  {
    if(imsi.isEmpty()) return null
    
    val imsi_bytes   = imsi.toByteArray(Charsets.UTF_8)
    // The length covers the whole packet, 5 header bytes plus the IMSI, so a 15-digit IMSI gives
    // 20, written big-endian by putShort.
    val imsi_len     = imsi_bytes.size + 5 
    
    val buffer       = ByteBuffer.allocate(imsi_len)
                        .put  (2.toByte())      // code
                        .put  (0.toByte())      // identifier
                        .putShort(imsi_len.toShort())     // length of the whole packet
                        .put  (1.toByte())      // type
                        .put  (imsi_bytes)       

    return Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
  }
  
  /**
   * Derives a 16-byte key from the IMSI and the USIM challenge response
   */
  fun deriveKey( imsi:String 
               , usim:ByteArray): ByteArray? 
  {
    // usim is read as one skipped leading byte, then length-prefixed RES, CK and IK fields in that
    // order.
    if(usim.size < 2) return null

    var offset = 1
    
    val x_offset = usim[offset++].toInt() and 0xFF
    
    // The second byte is the RES length, so this jumps to the CK length byte.
    offset += x_offset // RES
    
    // Checks that the CK length byte exists and its data fits; with size 40, offset 20 and length
    // 16, 20+1+16=37 passes.
    if(offset >= usim.size || offset + 1 + (usim[offset].toInt() and 0xFF) > usim.size) return null

    val ck_len = usim[offset++].toInt() and 0xFF
    val ck = usim.copyOfRange(offset, offset + ck_len)
    HexUtil.toHex(ck)
    offset += ck.size

    // The same bounds check for the IK field.
    if(offset >= usim.size || offset + 1 + (usim[offset].toInt() and 0xFF) > usim.size) return null

    val ik_len = usim[offset++].toInt() and 0xFF
    val ik = usim.copyOfRange(offset, offset + ik_len)
    HexUtil.toHex(ik)
    
    // The hashed seed is the IMSI bytes, then IK, then CK; changing the order changes the key.
    val x_key  = imsi.toByteArray(Charsets.UTF_8) + ik + ck
    HexUtil.toHex(x_key)
    
    val key    = HexUtil.sha1(x_key)
    HexUtil.toHex(key)

    // The 20-byte digest becomes a non-negative 160-bit integer that serves as the generator
    // state.
    var qKey = BigInteger(1, key)

    val qPrimeMax = BigInteger.valueOf(2).pow(160)

    var qPrime: BigInteger

    var kAndMk: ByteArray?

    val sha1Keys = arrayOfNulls<ByteArray>(2)

    val fullsha1Keys = arrayOfNulls<ByteArray>(4)

    // Four rounds of two 20-byte outputs each give 4×40 = 160 bytes.
    for(i in 0..3)
    {
      for(j in 0..1)
      {
        // qPrime is the state reduced mod 2^160; adding zero leaves the value as it is.
        qPrime = qKey.add( BigInteger.ZERO )

        qPrime = qPrime.mod( qPrimeMax )
      
        kAndMk = qPrime.toByteArray()

        // toByteArray prepends a zero sign byte when the top bit is set, so dropping it leaves at
        // most 20 bytes; smaller values give fewer bytes.
        if( 0.toByte() == kAndMk!![0] )
          kAndMk = kAndMk.copyOfRange(1,kAndMk.size)

        val padded = HexUtil.padSha1Input(kAndMk)

        // SHA-1 initial hash values, updated in place by the transform
        val KEY = intArrayOf(1732584193, -271733879, -1732584194, 271733878, -1009589776)

        // SHA-1 round constants
        HexUtil.sha1Transform(padded, KEY, intArrayOf(1518500249, 1859775393, -1894007588, -899497514))

        val sha1Key = ByteBuffer.allocate(20)

        // The five state words are written big-endian into 20 bytes, which form this step's
        // output.
        sha1Key.asIntBuffer().put(KEY)

        HexUtil.toHex(sha1Key.array())

        sha1Keys[j] = sha1Key.array()

        // The next state is (state + 1 + output) mod 2^160, so each output feeds the next step.
        qKey = (BigInteger.ONE.add( qKey )).add(BigInteger( 1, sha1Keys[j] ))

        qKey = qKey.mod( qPrimeMax )
      }

      HexUtil.toHex(sha1Keys[0] )

      HexUtil.toHex(sha1Keys[1] )

      // concat the two keys into one
      if (sha1Keys[0]!!.isNotEmpty() && sha1Keys[1]!!.isNotEmpty()) {
        // The round's two outputs are joined into 40 bytes.
        fullsha1Keys[i] = ByteArray(sha1Keys[0]!!.size + sha1Keys[1]!!.size)
        java.lang.System.arraycopy(sha1Keys[0], 0, fullsha1Keys[i]!!,
            0, sha1Keys[0]!!.size)
        java.lang.System.arraycopy(sha1Keys[1], 0, fullsha1Keys[i]!!,
            sha1Keys[0]!!.size, sha1Keys[1]!!.size)
        HexUtil.toHex(fullsha1Keys[i])
      }
    }

    // work out how big all four keys are together to make one container
      var foursha1KeysTotLen = 0
      for(i in 0..3) {
          if (fullsha1Keys[i] != null) {
              foursha1KeysTotLen += fullsha1Keys[i]!!.size
          }
      }

    // Only round results that were built count toward the total; anything under 160 bytes returns
    // null.
    val foursha1Keys = ByteArray(foursha1KeysTotLen)

    // concat the four keys into one
      var offset2 = 0
    for(i in 0..3) {
        if (fullsha1Keys[i] != null) {
            java.lang.System.arraycopy(fullsha1Keys[i], 0, foursha1Keys,
                    offset2, fullsha1Keys[i]!!.size)
            offset2 += fullsha1Keys[i]!!.size
        }
    }

    // not enough key material
    if (foursha1KeysTotLen < 160) return null

    HexUtil.toHex(foursha1Keys)

    // bytes 16 to 31 are the key
    return foursha1Keys.copyOfRange(16,32)
  }
}
