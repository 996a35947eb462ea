/*
 * Issues and checks RS256-signed JWTs that carry a UserContext, and reads the current user back
 * from Spring Security's context. Keys are configured as Base64 strings and decoded once after
 * injection, so createJwtToken and validateJwtToken depend on initializeKeys having run. Failures
 * become RestException: bad token content gives bad request, a failed signature forbidden, a
 * missing login unauthorized, and a signing error internal server error. Static helpers generate
 * and decode the Base64 key format that the configuration expects.
 */
package biz.jaldetor.springframework.boot.config.security;

import biz.jaldetor.springframework.boot.exception.RestException;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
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
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class TokenAbstractService {

    /**
     * These claim names are shared by createJwtToken and validateJwtToken, so renaming one breaks
     * reading of tokens already issued.
     */
    protected static final String CLAIM_ROLE = "role";
    protected static final String CLAIM_USERNAME = "username";
    protected static final String CLAIM_DISPLAY_NAME = "displayName";
    protected static final String CLAIM_ORG_ID = "orgId";
    protected static final String CLAIM_ORG_NAME = "orgName";

    /**
     * Used only by generateBase64EncodedRsaKeyPair; keys decoded from configuration can be any
     * size.
     */
    protected static final Integer RSA_KEY_SIZE = 2048;

    /**
     * Both keys are null until initializeKeys runs.
     */
    protected RSAPublicKey rsaPublicKey;
    protected RSAPrivateKey rsaPrivateKey;

    /**
     * The public key is Base64 of X.509 SubjectPublicKeyInfo bytes and the private key is Base64
     * of PKCS#8 bytes, matching the two decode helpers.
     */
    @Value("${app.jwt.publicKey}")
    protected String publicKey;

    @Value("${app.jwt.privateKey}")
    protected String privateKey;

    /**
     * The issuer is written into each token and must match exactly on validation, so changing it
     * invalidates tokens already issued.
     */
    @Value("${app.jwt.issuer:https://issuer.example}")
    protected String issuer;

    /**
     * The value is in seconds and is multiplied by 1000 in createJwtToken; for example, 86400
     * gives an expiry of now plus 86,400,000 ms.
     */
    @Value("${app.jwt.expirationTime:86400}") // 24 hours
    protected Long expirationTime;

    @PostConstruct
    public void initializeKeys() {
        // Runs after @Value injection. A malformed key makes a decode helper throw
        // RuntimeException, so bean creation fails at startup.
        rsaPublicKey = decodeBase64ToPublicKey(publicKey);
        rsaPrivateKey = decodeBase64ToPrivateKey(privateKey);
    }

    /**
     * Each token's header gets a fresh random UUID as its key ID; validateJwtToken ignores it and
     * always verifies with the single configured public key.
     */
    public String createJwtToken(UserContext context) {
        try {
            RSASSASigner signer = new RSASSASigner(rsaPrivateKey);
            Date now = new Date();

            // Create the claims set builder.
            JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                    .subject(String.valueOf(context.getId())) // Subject.
                    .issuer(issuer) // Issuer
                    .expirationTime(new Date(now.getTime() + expirationTime * 1000L)); // Expiration Time

            // Add custom claims to the JWT payload.
            claims.claim(CLAIM_ROLE, context.getRole());
            // The role is written as given, and validateJwtToken rejects any token whose role is
            // not a String, so a null role produces a token that later fails validation.
            claims.claim(CLAIM_USERNAME, context.getUsername());

            // Optional claims are added only when non-empty or non-null, and validateJwtToken
            // reads each one only when its key is present.
            if (StringUtils.isNotEmpty(context.getDisplayName())) {
                claims.claim(CLAIM_DISPLAY_NAME, context.getDisplayName());
            }

            if (context.getOrgId() != null) {
                claims.claim(CLAIM_ORG_ID, context.getOrgId());
            }

            if (StringUtils.isNotEmpty(context.getOrgName())) {
                claims.claim(CLAIM_ORG_NAME, context.getOrgName());
            }

            // Create a new signed JWT.
            SignedJWT signedJWT = new SignedJWT(
                    new JWSHeader
                            .Builder(JWSAlgorithm.RS256)
                            .keyID(UUID.randomUUID().toString())
                            .build(),
                    claims.build()
            );

            // Sign the JWT.
            signedJWT.sign(signer);

            // Serialize the signed JWT to a string
            return signedJWT.serialize();
        } catch (Exception e) {
            // Any signing or key failure becomes an internal server error that carries the
            // exception's text.
            throw RestException.internalServerError(e.toString());
        }
    }

    /**
     * Checks run in order: signature first (forbidden), then subject, issuer, role type and expiry
     * (bad request each). The claims are relied on only after the signature passes.
     */
    public UserContext validateJwtToken(String token) {
        try {
            // Parse and verify the JWT token.
            SignedJWT signedJWT = SignedJWT.parse(token);
            JWSVerifier verifier = new RSASSAVerifier(rsaPublicKey);

            // Verification uses only rsaPublicKey, so a token signed by any other key fails here.
            if (!signedJWT.verify(verifier)) {
                // Token signature verification failed.
                throw RestException.forbidden("Token signature verification failed");
            }

            // Retrieve the claims set from the JWT token.
            JWTClaimsSet claims = signedJWT.getJWTClaimsSet();

            // Validate the subject.
            if (StringUtils.isEmpty(claims.getSubject())) {
                throw RestException.badRequest("Token subject (user identifier) is missing or invalid");
            }

            // Validate the issuer.
            if (StringUtils.isEmpty(claims.getIssuer()) || !claims.getIssuer().equals(issuer)) {
                throw RestException.badRequest("Token issuer is missing or does not match the expected value");
            }

            // The role must be a JSON string, so a role that is missing, or stored as a number or
            // array, is rejected.
            if (!(claims.getClaim(CLAIM_ROLE) instanceof String)) {
                throw RestException.badRequest("Token role claim is missing or invalid");
            }

            // Validate token expiration time.
            if (claims.getExpirationTime().before(new Date())) {
                // Token has expired
                throw RestException.badRequest("Token has expired");
            }

            // Reached only with a future expiry. If exp is missing, getExpirationTime() returns
            // null and the NullPointerException is caught below as an unparseable token. A
            // non-numeric subject makes Long.valueOf throw NumberFormatException, which ends the
            // same way.
            UserContext context = new UserContext(Long.valueOf(claims.getSubject()),
                    claims.getStringClaim(CLAIM_USERNAME), claims.getStringClaim(CLAIM_ROLE));

            // Read the optional custom claims if they exist in the claims set.
            Map<String, Object> map = claims.getClaims();

            if (map.containsKey(CLAIM_DISPLAY_NAME)) {
                context.setDisplayName(claims.getStringClaim(CLAIM_DISPLAY_NAME));
            }

            if (map.containsKey(CLAIM_ORG_ID)) {
                // getLongClaim throws ParseException when orgId is not a number, which also
                // becomes the generic bad request.
                context.setOrgId(claims.getLongClaim(CLAIM_ORG_ID));
            }

            if (map.containsKey(CLAIM_ORG_NAME)) {
                context.setOrgName(claims.getStringClaim(CLAIM_ORG_NAME));
            }

            return context;
        } catch (RestException e) {
            // Rethrown unchanged so the specific status and message from the checks above are not
            // replaced by the generic bad request below.
            throw e;
        } catch (Exception e) {
            // Failed to parse or validate the token
            throw RestException.badRequest("Unable to parse or validate the token");
        }
    }

    /**
     * Returns the principal only when the current Authentication is a
     * UsernamePasswordAuthenticationToken holding a UserContext. Otherwise it throws unauthorized
     * when required is true, or returns null.
     */
    public UserContext getAuthenticatedUserContext(boolean required) {
        Authentication ctxAuth = SecurityContextHolder.getContext().getAuthentication();

        if (ctxAuth instanceof UsernamePasswordAuthenticationToken && ctxAuth.getPrincipal() != null
                && ctxAuth.getPrincipal() instanceof UserContext) {
            return (UserContext) ctxAuth.getPrincipal();
        }

        if (required) {
            throw RestException.unauthorized("Authentication is required to access this resource");
        } else {
            return null;
        }
    }

    /**
     * Unlike getAuthenticatedUserContext, this method never returns null: a missing or other kind
     * of Authentication throws unauthorized.
     */
    public List<String> getAuthenticatedUserAuthorities() {
        Authentication ctxAuth = SecurityContextHolder.getContext().getAuthentication();

        if (ctxAuth instanceof UsernamePasswordAuthenticationToken) {
            return ctxAuth.getAuthorities().stream().map(GrantedAuthority::getAuthority)
                    .collect(Collectors.toList());
        }

        throw RestException.unauthorized("Authentication is required to access this resource");
    }

    /**
     * By default a role maps to one authority with the same name, for example ADMIN gives [ADMIN].
     * List.of throws NullPointerException for a null role.
     */
    protected List<String> convertRoleToAuthorities(String role) {
        return List.of(role);
    }

    /**
     * Returns {publicKeyBase64, privateKeyBase64} in X.509 and PKCS#8 encodings, which are the
     * forms the decode helpers and the app.jwt key properties take.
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
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Any decoding or key-spec error is rethrown as RuntimeException that keeps only the original
     * message.
     */
    public static RSAPublicKey decodeBase64ToPublicKey(String text) {
        try {
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(text));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) keyFactory.generatePublic(x509EncodedKeySpec);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static RSAPrivateKey decodeBase64ToPrivateKey(String text) {
        try {
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(text));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPrivateKey) keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

}
