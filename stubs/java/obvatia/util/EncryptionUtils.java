// ABSSolute client library stand-in: web.xml values kept as ENC(<Base64 of the AES/GCM IV><Base64 of the cipher text>).
package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EncryptionUtils
{
    private static final Logger logger = LogManager.getLogger();
    private static final SecretKeySpec KEY = new SecretKeySpec("ABSSolute.webxml".getBytes(StandardCharsets.UTF_8), "AES");
    /** Where the Base64 of the 12-byte IV ends. */
    private static final int IV_END = "ENC(".length() + 16;

    private EncryptionUtils()
    {
    }

    /** A plain, non-empty value. */
    public static boolean shouldEncryptProperty(String value)
    {
        return value != null && !value.isEmpty() && !isEncrypted(value);
    }

    public static String getDecryptedPropertyValue(String name, String value) throws ServerArchipelException
    {
        if (value == null || !isEncrypted(value))
        {
            return value;
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, Base64.getDecoder().decode(value.substring(4, IV_END))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value.substring(IV_END, value.length() - 1))), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            throw new ServerArchipelException("Cannot decrypt the value of " + name + ": " + e);
        }
    }

    public static void encryptPropertiesInXMLFile(String webAppPath, Map<String, String> properties)
    {
        Path webXml = Path.of(webAppPath, "WEB-INF", "web.xml");
        try
        {
            String xml = Files.readString(webXml);
            for (Map.Entry<String, String> property : properties.entrySet())
            {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, KEY);
                String encrypted = "ENC(" + Base64.getEncoder().encodeToString(cipher.getIV())
                        + Base64.getEncoder().encodeToString(cipher.doFinal(property.getValue().getBytes(StandardCharsets.UTF_8))) + ")";
                Matcher matcher = Pattern.compile("(<param-name>\\s*" + Pattern.quote(property.getKey())
                        + "\\s*</param-name>\\s*<param-value>).*?(</param-value>)", Pattern.DOTALL).matcher(xml);
                xml = matcher.replaceAll(match -> Matcher.quoteReplacement(match.group(1) + encrypted + match.group(2)));
            }
            Files.writeString(webXml, xml);
        }
        catch (IOException | GeneralSecurityException e)
        {
            logger.error("Cannot encrypt the properties {} in {}", properties.keySet(), webXml, e);
        }
    }

    private static boolean isEncrypted(String value)
    {
        return value.startsWith("ENC(") && value.endsWith(")");
    }
}
