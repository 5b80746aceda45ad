/*
 * Stand-in for the native library kzgo, which this repository does not hold. It is written from
 * its callers (KZGBridgeNative and KZG) and exports the ten functions KZGBridgeNative declares.
 * The curve work (BLS12-381) is handed on to blst, as exported by libckzg4844jni.so from the Maven
 * package io.consensys.protocols:jc-kzg-4844; that library ships no header, so the few blst types
 * and prototypes used here are declared below.
 *
 * Its trusted setup is NOT secret: tau is hashed from a fixed public seed, so anyone can compute
 * it and forge openings. This stand-in is for tests and tries only and proves nothing.
 *
 * Encodings: a field element is 32 bytes big-endian below r; a vector of them is their
 * concatenation (c0 first, or the values at x = 0, 1, ..., n-1); G1 points are 48 bytes and G2
 * points 96 bytes, compressed. Every function sets *error_code and returns the same code.
 */
#include <pthread.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* --- blst: the types and prototypes this file uses --- */
typedef uint8_t byte;
typedef struct { byte b[32]; } blst_scalar;
typedef struct { uint64_t l[4]; } blst_fr;
typedef struct { uint64_t l[6]; } blst_fp;
typedef struct { blst_fp fp[2]; } blst_fp2;
typedef struct { blst_fp2 fp2[3]; } blst_fp6;
typedef struct { blst_fp6 fp6[2]; } blst_fp12;
typedef struct { blst_fp x, y, z; } blst_p1;
typedef struct { blst_fp x, y; } blst_p1_affine;
typedef struct { blst_fp2 x, y, z; } blst_p2;
typedef struct { blst_fp2 x, y; } blst_p2_affine;

void blst_scalar_from_bendian(blst_scalar *out, const byte a[32]);
void blst_bendian_from_scalar(byte out[32], const blst_scalar *a);
bool blst_scalar_fr_check(const blst_scalar *a);
bool blst_scalar_from_be_bytes(blst_scalar *out, const byte *in, size_t len);
void blst_fr_add(blst_fr *ret, const blst_fr *a, const blst_fr *b);
void blst_fr_sub(blst_fr *ret, const blst_fr *a, const blst_fr *b);
void blst_fr_mul(blst_fr *ret, const blst_fr *a, const blst_fr *b);
void blst_fr_inverse(blst_fr *ret, const blst_fr *a);
void blst_fr_from_uint64(blst_fr *ret, const uint64_t a[4]);
void blst_fr_from_scalar(blst_fr *ret, const blst_scalar *a);
void blst_scalar_from_fr(blst_scalar *ret, const blst_fr *a);
void blst_p1_add_or_double(blst_p1 *out, const blst_p1 *a, const blst_p1 *b);
void blst_p1_mult(blst_p1 *out, const blst_p1 *p, const byte *scalar, size_t nbits);
void blst_p1_cneg(blst_p1 *p, bool cbit);
void blst_p1_to_affine(blst_p1_affine *out, const blst_p1 *in);
void blst_p1_from_affine(blst_p1 *out, const blst_p1_affine *in);
bool blst_p1_affine_in_g1(const blst_p1_affine *p);
const blst_p1 *blst_p1_generator(void);
void blst_p1_compress(byte out[48], const blst_p1 *in);
int blst_p1_uncompress(blst_p1_affine *out, const byte in[48]);
void blst_p2_add_or_double(blst_p2 *out, const blst_p2 *a, const blst_p2 *b);
void blst_p2_mult(blst_p2 *out, const blst_p2 *p, const byte *scalar, size_t nbits);
void blst_p2_cneg(blst_p2 *p, bool cbit);
void blst_p2_to_affine(blst_p2_affine *out, const blst_p2 *in);
void blst_p2_from_affine(blst_p2 *out, const blst_p2_affine *in);
bool blst_p2_affine_in_g2(const blst_p2_affine *p);
const blst_p2 *blst_p2_generator(void);
void blst_p2_compress(byte out[96], const blst_p2 *in);
int blst_p2_uncompress(blst_p2_affine *out, const byte in[96]);
void blst_miller_loop(blst_fp12 *ret, const blst_p2_affine *Q, const blst_p1_affine *P);
void blst_fp12_mul(blst_fp12 *ret, const blst_fp12 *a, const blst_fp12 *b);
void blst_final_exp(blst_fp12 *ret, const blst_fp12 *f);
bool blst_fp12_is_one(const blst_fp12 *a);
void blst_expand_message_xmd(byte *out, size_t out_len, const byte *msg, size_t msg_len,
                             const byte *DST, size_t DST_len);

/* --- kzgo's interface, as KZGBridgeNative maps it --- */
typedef struct { uint8_t *data; int len; } CBuffer;

enum {
    SUCCESS = 0,
    ERR_INVALID_INPUT = 1,
    ERR_VERIFY_FAILED = 4,
    ERR_INTERNAL = 5,
    ERR_DESERIALIZE = 6,
    ERR_SRS_MISMATCH = 7,
    ERR_HASH_TO_FIELD_FAILED = 8,
};

#define FR_BYTES 32
#define G1_BYTES 48
#define G2_BYTES 96
#define SETUP_SIZE 4096

static const char SETUP_SEED[] = "kzgo stand-in public setup seed";
static const char SETUP_DOMAIN[] = "KZGO_STANDIN_SETUP";

static int finish(int code, int *error_code) {
    if (error_code) *error_code = code;
    return code;
}

/* Hands len bytes of a fresh malloc'ed copy of src to out; free_buffer releases it. */
static int give(CBuffer *out, const void *src, size_t len) {
    out->data = malloc(len);
    if (!out->data) return ERR_INTERNAL;
    memcpy(out->data, src, len);
    out->len = (int)len;
    return SUCCESS;
}

static void fr_from_u64(blst_fr *out, uint64_t v) {
    uint64_t limbs[4] = {v, 0, 0, 0};
    blst_fr_from_uint64(out, limbs);
}

static int fr_read(blst_fr *out, const uint8_t *in) {
    blst_scalar s;
    blst_scalar_from_bendian(&s, in);
    if (!blst_scalar_fr_check(&s)) return ERR_DESERIALIZE;
    blst_fr_from_scalar(out, &s);
    return SUCCESS;
}

static void fr_write(uint8_t *out, const blst_fr *a) {
    blst_scalar s;
    blst_scalar_from_fr(&s, a);
    blst_bendian_from_scalar(out, &s);
}

/* Reads one field element, such as a point or a claimed value. */
static int fr_single_read(blst_fr *out, CBuffer in) {
    if (!in.data || in.len != FR_BYTES) return ERR_INVALID_INPUT;
    return fr_read(out, in.data);
}

/* Reads a whole vector of field elements into a malloc'ed array. */
static int fr_vector_read(CBuffer in, blst_fr **out, size_t *n) {
    if (!in.data || in.len <= 0 || in.len % FR_BYTES) return ERR_INVALID_INPUT;
    *n = (size_t)in.len / FR_BYTES;
    *out = malloc(*n * sizeof(blst_fr));
    if (!*out) return ERR_INTERNAL;
    for (size_t i = 0; i < *n; i++) {
        if (fr_read(&(*out)[i], in.data + i * FR_BYTES)) {
            free(*out);
            return ERR_DESERIALIZE;
        }
    }
    return SUCCESS;
}

static int fr_vector_give(CBuffer *out, const blst_fr *v, size_t n) {
    uint8_t *bytes = malloc(n * FR_BYTES);
    if (!bytes) return ERR_INTERNAL;
    for (size_t i = 0; i < n; i++) fr_write(bytes + i * FR_BYTES, &v[i]);
    out->data = bytes;
    out->len = (int)(n * FR_BYTES);
    return SUCCESS;
}

static int g1_read(blst_p1_affine *out, CBuffer in) {
    if (!in.data || in.len != G1_BYTES) return ERR_INVALID_INPUT;
    if (blst_p1_uncompress(out, in.data) || !blst_p1_affine_in_g1(out)) return ERR_DESERIALIZE;
    return SUCCESS;
}

static int g2_read(blst_p2_affine *out, CBuffer in) {
    if (!in.data || in.len != G2_BYTES) return ERR_INVALID_INPUT;
    if (blst_p2_uncompress(out, in.data) || !blst_p2_affine_in_g2(out)) return ERR_DESERIALIZE;
    return SUCCESS;
}

static int hash_bytes_to_fr(blst_fr *out, const uint8_t *msg, size_t msg_len,
                            const uint8_t *domain, size_t domain_len) {
    uint8_t wide[48];
    blst_scalar s;
    if (!domain || domain_len == 0) return ERR_HASH_TO_FIELD_FAILED;
    blst_expand_message_xmd(wide, sizeof wide, msg, msg_len, domain, domain_len);
    blst_scalar_from_be_bytes(&s, wide, sizeof wide);
    blst_fr_from_scalar(out, &s);
    return SUCCESS;
}

/* --- The public setup: [tau^i]G1 for i < SETUP_SIZE and [tau]G2 --- */

static void setup_tau_g2(blst_fr *tau, blst_p2_affine *tau_g2) {
    blst_scalar s;
    blst_p2 p;
    hash_bytes_to_fr(tau, (const uint8_t *)SETUP_SEED, strlen(SETUP_SEED),
                     (const uint8_t *)SETUP_DOMAIN, strlen(SETUP_DOMAIN));
    blst_scalar_from_fr(&s, tau);
    blst_p2_mult(&p, blst_p2_generator(), s.b, 255);
    blst_p2_to_affine(tau_g2, &p);
}

static blst_p1 *srs_g1;
static blst_p2_affine srs_tau_g2;
static pthread_once_t srs_once = PTHREAD_ONCE_INIT;

static void srs_make(void) {
    blst_fr tau, power;
    blst_scalar s;
    blst_p1 *powers = malloc(SETUP_SIZE * sizeof(blst_p1));
    if (!powers) return;
    setup_tau_g2(&tau, &srs_tau_g2);
    fr_from_u64(&power, 1);
    for (size_t i = 0; i < SETUP_SIZE; i++) {
        blst_scalar_from_fr(&s, &power);
        blst_p1_mult(&powers[i], blst_p1_generator(), s.b, 255);
        blst_fr_mul(&power, &power, &tau);
    }
    srs_g1 = powers;
}

static int srs_ready(void) {
    pthread_once(&srs_once, srs_make);
    return srs_g1 ? SUCCESS : ERR_INTERNAL;
}

/* --- Polynomials over Fr --- */

/* Writes sum c_i [tau^i]G1 to out, compressed. */
static int commit_coeffs(uint8_t out[G1_BYTES], const blst_fr *c, size_t n) {
    blst_scalar s;
    blst_p1 acc, term;
    if (n > SETUP_SIZE) return ERR_SRS_MISMATCH;
    if (srs_ready()) return ERR_INTERNAL;
    memset(&acc, 0, sizeof acc); /* the point at infinity */
    for (size_t i = 0; i < n; i++) {
        blst_scalar_from_fr(&s, &c[i]);
        blst_p1_mult(&term, &srs_g1[i], s.b, 255);
        blst_p1_add_or_double(&acc, &acc, &term);
    }
    blst_p1_compress(out, &acc);
    return SUCCESS;
}

/*
 * Coefficients, in a malloc'ed array, of the polynomial of degree < n with p(i) = y[i] for
 * i = 0..n-1: with M(x) = prod (x - i), p = sum y_j / M'(j) * M(x) / (x - j), where
 * M'(j) = prod_{i != j} (j - i).
 */
static int interpolate(blst_fr **out, const blst_fr *y, size_t n) {
    blst_fr *coeffs = calloc(n, sizeof(blst_fr));
    blst_fr *m = calloc(n + 1, sizeof(blst_fr));
    blst_fr *q = malloc(n * sizeof(blst_fr));
    blst_fr zero = {{0}}, one, xj, xi, t, denom;
    if (!coeffs || !m || !q) {
        free(coeffs);
        free(m);
        free(q);
        return ERR_INTERNAL;
    }
    fr_from_u64(&one, 1);
    m[0] = one;
    for (size_t i = 0; i < n; i++) { /* m *= (x - i) */
        fr_from_u64(&xi, i);
        m[i + 1] = m[i];
        for (size_t k = i; k > 0; k--) {
            blst_fr_mul(&t, &m[k], &xi);
            blst_fr_sub(&m[k], &m[k - 1], &t);
        }
        blst_fr_mul(&t, &m[0], &xi);
        blst_fr_sub(&m[0], &zero, &t);
    }
    for (size_t j = 0; j < n; j++) {
        fr_from_u64(&xj, j);
        q[n - 1] = m[n]; /* q = M / (x - j) by synthetic division */
        for (size_t k = n - 1; k > 0; k--) {
            blst_fr_mul(&t, &q[k], &xj);
            blst_fr_add(&q[k - 1], &m[k], &t);
        }
        denom = one;
        for (size_t i = 0; i < n; i++) {
            if (i == j) continue;
            fr_from_u64(&xi, i);
            blst_fr_sub(&t, &xj, &xi);
            blst_fr_mul(&denom, &denom, &t);
        }
        blst_fr_inverse(&denom, &denom);
        blst_fr_mul(&denom, &denom, &y[j]);
        for (size_t k = 0; k < n; k++) {
            blst_fr_mul(&t, &q[k], &denom);
            blst_fr_add(&coeffs[k], &coeffs[k], &t);
        }
    }
    free(m);
    free(q);
    *out = coeffs;
    return SUCCESS;
}

/* The coefficients of the polynomial taking a vector of field elements as its values. */
static int evaluations_coeffs(CBuffer in, blst_fr **coeffs, size_t *n) {
    blst_fr *values;
    int code = fr_vector_read(in, &values, n);
    if (code) return code;
    code = interpolate(coeffs, values, *n);
    free(values);
    return code;
}

/* The same for node data in 32-byte chunks (the last may be shorter), each read big-endian and
 * reduced mod r. */
static int node_coeffs(CBuffer in, blst_fr **coeffs, size_t *n) {
    blst_scalar s;
    blst_fr *values;
    int code;
    if (!in.data || in.len <= 0) return ERR_INVALID_INPUT;
    *n = ((size_t)in.len + FR_BYTES - 1) / FR_BYTES;
    values = malloc(*n * sizeof(blst_fr));
    if (!values) return ERR_INTERNAL;
    for (size_t i = 0; i < *n; i++) {
        size_t len = (size_t)in.len - i * FR_BYTES;
        blst_scalar_from_be_bytes(&s, in.data + i * FR_BYTES, len < FR_BYTES ? len : FR_BYTES);
        blst_fr_from_scalar(&values[i], &s);
    }
    code = interpolate(coeffs, values, *n);
    free(values);
    return code;
}

/* Reads or makes the coefficients from input with read, hands them or their commitment out and
 * frees them. */
static int give_coeffs(int (*read)(CBuffer, blst_fr **, size_t *), CBuffer input, bool commitment,
                       CBuffer *result, int *error_code) {
    uint8_t point[G1_BYTES];
    blst_fr *coeffs;
    size_t n;
    int code = read(input, &coeffs, &n);
    if (code) return finish(code, error_code);
    if (commitment) {
        code = commit_coeffs(point, coeffs, n);
        if (!code) code = give(result, point, G1_BYTES);
    } else {
        code = fr_vector_give(result, coeffs, n);
    }
    free(coeffs);
    return finish(code, error_code);
}

/* --- The exported functions --- */

int commit_to_poly(CBuffer input, CBuffer *result, int *error_code) {
    return give_coeffs(fr_vector_read, input, true, result, error_code);
}

int interpolate_poly(CBuffer input, CBuffer *result, int *error_code) {
    return give_coeffs(evaluations_coeffs, input, false, result, error_code);
}

int commit_from_evaluations(CBuffer input, CBuffer *result, int *error_code) {
    return give_coeffs(evaluations_coeffs, input, true, result, error_code);
}

int open_poly(CBuffer coeffs_in, CBuffer point, CBuffer *proof_h, CBuffer *claimed_value,
              int *error_code) {
    blst_fr *c, z, t;
    size_t n;
    uint8_t value[FR_BYTES], proof[G1_BYTES];
    int code;
    if ((code = fr_single_read(&z, point)) || (code = fr_vector_read(coeffs_in, &c, &n))) {
        return finish(code, error_code);
    }
    if (n > SETUP_SIZE) {
        free(c);
        return finish(ERR_SRS_MISMATCH, error_code);
    }
    /* Synthetic division by (x - z) in place: c[1..n-1] becomes q(x), c[0] becomes p(z). */
    for (size_t k = n - 1; k > 0; k--) {
        blst_fr_mul(&t, &c[k], &z);
        blst_fr_add(&c[k - 1], &c[k - 1], &t);
    }
    fr_write(value, &c[0]);
    code = commit_coeffs(proof, c + 1, n - 1);
    free(c);
    if (!code) code = give(proof_h, proof, G1_BYTES);
    if (!code) code = give(claimed_value, value, FR_BYTES);
    return finish(code, error_code);
}

/* Checks e(C - y G1, G2) == e(proof, [tau]G2 - z G2). */
static int verify_with(CBuffer commitment, CBuffer proof_h, CBuffer point, CBuffer claimed_value,
                       const blst_p2_affine *tau_g2) {
    blst_p1_affine c_aff, proof_aff, lhs_aff;
    blst_p2_affine g2_aff, rhs_aff;
    blst_p1 lhs, p1;
    blst_p2 rhs, p2;
    blst_fr z, y;
    blst_scalar s;
    blst_fp12 f, g;
    int code;
    if ((code = g1_read(&c_aff, commitment)) || (code = g1_read(&proof_aff, proof_h))
        || (code = fr_single_read(&z, point)) || (code = fr_single_read(&y, claimed_value))) {
        return code;
    }

    blst_scalar_from_fr(&s, &y);
    blst_p1_mult(&lhs, blst_p1_generator(), s.b, 255);
    blst_p1_cneg(&lhs, true);
    blst_p1_from_affine(&p1, &c_aff);
    blst_p1_add_or_double(&lhs, &lhs, &p1);
    blst_p1_to_affine(&lhs_aff, &lhs);

    blst_scalar_from_fr(&s, &z);
    blst_p2_mult(&rhs, blst_p2_generator(), s.b, 255);
    blst_p2_cneg(&rhs, true);
    blst_p2_from_affine(&p2, tau_g2);
    blst_p2_add_or_double(&rhs, &rhs, &p2);
    blst_p2_to_affine(&rhs_aff, &rhs);

    blst_p1_from_affine(&p1, &proof_aff);
    blst_p1_cneg(&p1, true);
    blst_p1_to_affine(&proof_aff, &p1);
    blst_p2_to_affine(&g2_aff, blst_p2_generator());

    blst_miller_loop(&f, &g2_aff, &lhs_aff);
    blst_miller_loop(&g, &rhs_aff, &proof_aff);
    blst_fp12_mul(&f, &f, &g);
    blst_final_exp(&f, &f);
    return blst_fp12_is_one(&f) ? SUCCESS : ERR_VERIFY_FAILED;
}

int verify_poly_proof(CBuffer commitment, CBuffer proof_h, CBuffer point, CBuffer claimed_value) {
    int code = srs_ready();
    return code ? code : verify_with(commitment, proof_h, point, claimed_value, &srs_tau_g2);
}

int verify_poly_proof_with_vk(CBuffer commitment, CBuffer proof_h, CBuffer point,
                              CBuffer claimed_value, CBuffer vk_bytes) {
    blst_p2_affine tau_g2;
    int code = g2_read(&tau_g2, vk_bytes);
    return code ? code : verify_with(commitment, proof_h, point, claimed_value, &tau_g2);
}

int hash_to_fr(CBuffer msg, CBuffer domain, CBuffer *out_fr, int *error_code) {
    blst_fr fr;
    uint8_t bytes[FR_BYTES];
    int code = hash_bytes_to_fr(&fr, msg.data, msg.data ? (size_t)msg.len : 0, domain.data,
                                domain.data && domain.len > 0 ? (size_t)domain.len : 0);
    if (code) return finish(code, error_code);
    fr_write(bytes, &fr);
    return finish(give(out_fr, bytes, FR_BYTES), error_code);
}

int interpolate_node(CBuffer input, CBuffer *result, int *error_code) {
    return give_coeffs(node_coeffs, input, false, result, error_code);
}

int commit_node(CBuffer input, CBuffer *result, int *error_code) {
    return give_coeffs(node_coeffs, input, true, result, error_code);
}

void free_buffer(CBuffer buffer) {
    free(buffer.data);
}

#ifdef KZGO_VK_TOOL
/* Built apart as a small program: writes this setup's vk, [tau]G2 compressed, to argv[1]. */
int main(int argc, char **argv) {
    blst_fr tau;
    blst_p2_affine tau_g2;
    blst_p2 p;
    uint8_t vk[G2_BYTES];
    FILE *f;
    if (argc != 2) return 2;
    setup_tau_g2(&tau, &tau_g2);
    blst_p2_from_affine(&p, &tau_g2);
    blst_p2_compress(vk, &p);
    f = fopen(argv[1], "wb");
    if (!f || fwrite(vk, 1, G2_BYTES, f) != G2_BYTES) return 1;
    return fclose(f) ? 1 : 0;
}
#endif
