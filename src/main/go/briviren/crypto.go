package briviren

import (
	"bytes"
	"crypto/aes"
	"crypto/rand"
	"crypto/rsa"
	"crypto/x509"
	"encoding/base64"
	"encoding/hex"
)

// Each call answers "" when its key or input is unusable.

var b64 = base64.StdEncoding

func KhRsaEncrypt(src, rsaPublicKeyB64 string) string {
	der, err := b64.DecodeString(rsaPublicKeyB64)
	key, _ := x509.ParsePKIXPublicKey(der)
	if pub, ok := key.(*rsa.PublicKey); ok && err == nil {
		out, err := rsa.EncryptPKCS1v15(rand.Reader, pub, []byte(src))
		if err == nil {
			return b64.EncodeToString(out)
		}
	}
	return ""
}

func aesEncrypt(src, aesKey string, encode func([]byte) string) string {
	block, err := aes.NewCipher([]byte(aesKey))
	if err != nil {
		return ""
	}
	pad := aes.BlockSize - len(src)%aes.BlockSize
	out := append([]byte(src), bytes.Repeat([]byte{byte(pad)}, pad)...)
	for i := 0; i < len(out); i += aes.BlockSize {
		block.Encrypt(out[i:], out[i:])
	}
	return encode(out)
}

func aesDecrypt(src, aesKey string, decode func(string) ([]byte, error)) string {
	block, err := aes.NewCipher([]byte(aesKey))
	out, err2 := decode(src)
	if err != nil || err2 != nil || len(out) == 0 || len(out)%aes.BlockSize != 0 {
		return ""
	}
	for i := 0; i < len(out); i += aes.BlockSize {
		block.Decrypt(out[i:], out[i:])
	}
	pad := out[len(out)-1]
	n := len(out) - int(pad)
	if pad == 0 || pad > aes.BlockSize || !bytes.Equal(out[n:], bytes.Repeat([]byte{pad}, int(pad))) {
		return ""
	}
	return string(out[:n])
}

func KhAesEncrypt(src, aesKey string) string {
	return aesEncrypt(src, aesKey, b64.EncodeToString)
}

func KhAesDecrypt(src, aesKey string) string {
	return aesDecrypt(src, aesKey, b64.DecodeString)
}

func KhAesEncryptHex(src, aesKey string) string {
	return aesEncrypt(src, aesKey, hex.EncodeToString)
}

func KhAesDecryptHex(src, aesKey string) string {
	return aesDecrypt(src, aesKey, hex.DecodeString)
}

func KhBase64Encode(src string) string {
	return b64.EncodeToString([]byte(src))
}

func KhBase64Decode(src string) string {
	out, err := b64.DecodeString(src)
	if err != nil {
		return ""
	}
	return string(out)
}
