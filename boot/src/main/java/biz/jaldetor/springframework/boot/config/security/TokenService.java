/*
 * Issues and checks RS256-signed JWTs with a key pair that is decoded from base64 properties once
 * the bean is built. generateJwtToken signs the subject, issuer, expiry and role with the private
 * key. parseAndValidateToken checks a token with the public key and turns its role into a
 * UsernamePasswordAuthenticationToken. getAuthenticationPrincipal later reads that token's
 * principal back from the security context. The static helpers create and decode keys in the same
 * base64 formats the properties use.
 */
package biz.jaldetor.springframework.boot.config.security;

import biz.jaldetor.springframework.boot.exception.RestException;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.PostConstruct;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class TokenService {
  private static final String CLAIM_ROLE = "role";
  private static final Integer RSA_KEY_SIZE = 2048;

  /**
   * Both keys stay null until initializeKeys runs, so signing and verifying work only after bean
   * initialization.
   */
  private RSAPublicKey rsaPublicKey;
  private RSAPrivateKey rsaPrivateKey;

  @Value("${app.jwt.publicKey}")
  private String publicKey;
  @Value("${app.jwt.privateKey}")
  private String privateKey;
  @Value("${app.jwt.issuer:https://issuer.example}")
  private String issuer;
  /**
   * This is in seconds; the default of 86400 gives tokens a lifetime of one day.
   */
  @Value("${app.jwt.expirationTime:86400}")
  private Long expirationTime;

  /**
   * A malformed key property throws from here, so bean creation fails at startup instead of on the
   * first request.
   */
  @PostConstruct
  public void initializeKeys() {
    this.rsaPublicKey = decodeBase64ToPublicKey(publicKey);
    this.rsaPrivateKey = decodeBase64ToPrivateKey(privateKey);
  }

  public String generateJwtToken(String username, String role) {
    try {
      JWSSigner signer = new RSASSASigner(rsaPrivateKey);
      Date now = new Date();
      JWTClaimsSet.Builder claimsSetBuilder = new JWTClaimsSet.Builder()
          .subject(username)
          .issuer(issuer)
          .expirationTime(new Date(now.getTime() + 1000L * expirationTime));
      claimsSetBuilder.claim(CLAIM_ROLE, role);
      SignedJWT signedJWT = new SignedJWT(
          new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(UUID.randomUUID().toString()).build(),
          claimsSetBuilder.build()
      );
      signedJWT.sign(signer);
      return signedJWT.serialize();
    } catch (Exception e) {
      // Any signing failure, such as a missing private key, comes back as a 500 carrying the
      // exception text.
      throw RestException.internalServerError(e.toString());
    }
  }

  /**
   * A bad signature gives 403 and a failed claim check its own 400; any other failure is reported
   * as one generic 400.
   */
  public UsernamePasswordAuthenticationToken parseAndValidateToken(String token) {
    try {
      SignedJWT signedJWT = SignedJWT.parse(token);
      JWSVerifier verifier = new RSASSAVerifier(rsaPublicKey);
      if (!signedJWT.verify(verifier)) {
        throw RestException.forbidden();
      }
      JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();
      // verify claims
      if (StringUtils.isEmpty(claimsSet.getSubject())) {
        throw RestException.badRequest("Subject is invalid!");
      } else if (StringUtils.isEmpty(claimsSet.getIssuer()) || !claimsSet.getIssuer().equals(issuer)) {
        throw RestException.badRequest("Issuer is invalid!");
      } else if (!(claimsSet.getClaim(CLAIM_ROLE) instanceof String)) {
        throw RestException.badRequest("Role is invalid!");
      } else if (claimsSet.getExpirationTime().before(new Date())) {
        throw RestException.badRequest("Token is expired!");
      }
      // map role to authorities
      List<GrantedAuthority> authorities = mapRoleToAuthorities(claimsSet.getClaim(CLAIM_ROLE).toString())
          .stream()
          .map(SimpleGrantedAuthority::new)
          .collect(Collectors.toList());
      // The subject becomes the principal and "N/A" fills the credentials slot, since no password
      // is involved.
      return new UsernamePasswordAuthenticationToken(claimsSet.getSubject(), "N/A", authorities);
    } catch (RestException e) {
      // Rethrowing first keeps the specific 403 and 400 errors from being replaced by the generic
      // catch below.
      throw e;
    } catch (Exception e) {
      throw RestException.badRequest("Failed to verify token!");
    }
  }

  public String getAuthenticationPrincipal(boolean required) {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Only a UsernamePasswordAuthenticationToken with a non-null principal counts; anonymous or
    // other authentication types fall through.
    if (authentication instanceof UsernamePasswordAuthenticationToken && authentication.getPrincipal() != null) {
      return authentication.getPrincipal().toString();
    }
    // When required is false, a missing user gives null rather than a 401.
    if (required) {
      throw RestException.unauthorized();
    }
    return null;
  }

  /**
   * By default the role becomes the single authority, so "ADMIN" maps to ["ADMIN"]; subclasses can
   * override this to expand a role.
   */
  protected List<String> mapRoleToAuthorities(String role) {
    return List.of(role);
  }

  /**
   * Returns the public key first (X.509) and the private key second (PKCS#8), both base64, which
   * match the two decode methods below.
   */
  public static String[] generateBase64EncodedRsaKeyPair() {
    try {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
      kpg.initialize(RSA_KEY_SIZE);
      KeyPair rsaKeyPair = kpg.generateKeyPair();
      PrivateKey privateKey = rsaKeyPair.getPrivate();
      PublicKey publicKey = rsaKeyPair.getPublic();
      return new String[]{Base64.encodeBase64String(publicKey.getEncoded()), Base64.encodeBase64String(privateKey.getEncoded())};
    } catch (NoSuchAlgorithmException e) {
      // Only the message of the original exception is kept; its type and stack are lost.
      throw new RuntimeException(e.getMessage());
    }
  }

  public static RSAPublicKey decodeBase64ToPublicKey(String text) {
    try {
      // The text must be base64 of an X.509 SubjectPublicKeyInfo, as produced by
      // generateBase64EncodedRsaKeyPair.
      X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(text));
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      return (RSAPublicKey) keyFactory.generatePublic(x509EncodedKeySpec);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  public static RSAPrivateKey decodeBase64ToPrivateKey(String text) {
    try {
      // The text must be base64 of a PKCS#8 private key, as produced by
      // generateBase64EncodedRsaKeyPair.
      PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(text));
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      return (RSAPrivateKey) keyFactory.generatePrivate(pkcs8EncodedKeySpec);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }
  }
}
