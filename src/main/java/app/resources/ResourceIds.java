/*
 * Builds a fixed set of public int arrays and a fixed set of public int constants whose values
 * serve as positions within arrays. The ID_ constants are literal compile-time values, while each
 * ATTRS_ array is a blank final filled in once by the single static initializer when the class is
 * initialized. Nothing in the class ties a given constant to a given array, so the caller supplies
 * that pairing and reads an entry as array[index]. The class has no methods and no instance state,
 * and every field is public, static and final, so all readers share the same arrays.
 */
package app.resources;

// Styleable attribute arrays and the attribute indexes into them.
public final class ResourceIds {

    /**
     * Declared without an initializer, so this and every other ATTRS_ field is a blank final that
     * the static block must assign exactly once; removing or duplicating an assignment there stops
     * compilation. The arrays exist only after the class is initialized, for example on the first
     * read of an ATTRS_ field.
     */
    public static final int[] ATTRS_a;
    /**
     * Gets a single value in the static block, so 0 is its only valid index and any other index
     * throws ArrayIndexOutOfBoundsException; ATTRS_c, ATTRS_Y, ATTRS_n1 and the other one-value
     * arrays follow the same rule.
     */
    public static final int[] ATTRS_b;
    public static final int[] ATTRS_c;
    /**
     * Set to an empty array, not null, so its length reads as 0 and a for-each loop over it runs
     * no times, but an indexed read at any position, including 0, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ATTRS_d;
    public static final int[] ATTRS_e;
    public static final int[] ATTRS_f;
    public static final int[] ATTRS_g;
    public static final int[] ATTRS_h;
    public static final int[] ATTRS_i;
    public static final int[] ATTRS_j;
    public static final int[] ATTRS_k;
    public static final int[] ATTRS_l;
    public static final int[] ATTRS_m;
    /**
     * Also set to a zero-length array, built separately from ATTRS_d, so ATTRS_d == ATTRS_q is
     * false even though both are empty; compare contents with Arrays.equals when equality matters.
     */
    public static final int[] ATTRS_q;
    public static final int[] ATTRS_r;
    public static final int[] ATTRS_s;
    public static final int[] ATTRS_t;
    public static final int[] ATTRS_u;
    /**
     * Ends up holding 127 values, the longest list in the class, so its valid indexes run from 0
     * to 126.
     */
    public static final int[] ATTRS_v;
    public static final int[] ATTRS_w;
    public static final int[] ATTRS_x;
    public static final int[] ATTRS_y;
    public static final int[] ATTRS_z;
    public static final int[] ATTRS_A;
    public static final int[] ATTRS_Y;
    public static final int[] ATTRS_Z;
    public static final int[] ATTRS_a0;
    public static final int[] ATTRS_b0;
    public static final int[] ATTRS_c0;
    public static final int[] ATTRS_S0;
    public static final int[] ATTRS_T0;
    public static final int[] ATTRS_U0;
    public static final int[] ATTRS_X0;
    public static final int[] ATTRS_b1;
    public static final int[] ATTRS_c1;
    public static final int[] ATTRS_d1;
    public static final int[] ATTRS_e1;
    public static final int[] ATTRS_f1;
    public static final int[] ATTRS_g1;
    public static final int[] ATTRS_h1;
    public static final int[] ATTRS_i1;
    public static final int[] ATTRS_j1;
    public static final int[] ATTRS_k1;
    public static final int[] ATTRS_l1;
    public static final int[] ATTRS_m1;
    public static final int[] ATTRS_n1;
    public static final int[] ATTRS_o1;
    public static final int[] ATTRS_p1;
    public static final int[] ATTRS_s1;
    public static final int[] ATTRS_I1;
    public static final int[] ATTRS_K1;
    public static final int[] ATTRS_L1;
    public static final int[] ATTRS_M1;
    public static final int[] ATTRS_N1;
    public static final int[] ATTRS_R1;
    public static final int[] ATTRS_S1;
    public static final int[] ATTRS_T1;
    public static final int[] ATTRS_U1;
    public static final int[] ATTRS_V1;
    public static final int[] ATTRS_W1;
    public static final int[] ATTRS_X1;
    public static final int[] ATTRS_Y1;
    public static final int[] ATTRS_Z1;
    public static final int[] ATTRS_a2;
    public static final int[] ATTRS_b2;
    public static final int[] ATTRS_c2;
    public static final int[] ATTRS_d2;
    public static final int[] ATTRS_e2;
    public static final int[] ATTRS_f2;
    public static final int[] ATTRS_g2;
    public static final int[] ATTRS_h2;
    public static final int[] ATTRS_i2;
    public static final int[] ATTRS_j2;
    public static final int[] ATTRS_q2;
    public static final int[] ATTRS_L2;
    public static final int[] ATTRS_Q2;
    public static final int[] ATTRS_Z2;
    public static final int[] ATTRS_k3;
    public static final int[] ATTRS_l3;
    public static final int[] ATTRS_w3;
    public static final int[] ATTRS_x3;
    public static final int[] ATTRS_y3;
    public static final int[] ATTRS_B3;
    public static final int[] ATTRS_E3;
    public static final int[] ATTRS_F3;
    public static final int[] ATTRS_J3;
    public static final int[] ATTRS_N3;
    public static final int[] ATTRS_Q3;
    public static final int[] ATTRS_W3;
    public static final int[] ATTRS_X3;
    public static final int[] ATTRS_Y3;
    public static final int[] ATTRS_Z3;
    public static final int[] ATTRS_a4;
    public static final int[] ATTRS_b4;
    public static final int[] ATTRS_c4;
    public static final int[] ATTRS_d4;
    public static final int[] ATTRS_e4;
    public static final int[] ATTRS_f4;
    public static final int[] ATTRS_g4;
    public static final int[] ATTRS_h4;
    public static final int[] ATTRS_i4;
    public static final int[] ATTRS_Q4;
    public static final int[] ATTRS_R4;
    public static final int[] ATTRS_S4;
    public static final int[] ATTRS_T4;
    public static final int[] ATTRS_U4;
    public static final int[] ATTRS_V4;
    public static final int[] ATTRS_X4;
    public static final int[] ATTRS_Y4;
    public static final int[] ATTRS_Z4;
    public static final int[] ATTRS_a5;
    public static final int[] ATTRS_c5;
    public static final int[] ATTRS_e5;
    public static final int[] ATTRS_f5;
    public static final int[] ATTRS_g5;
    public static final int[] ATTRS_r5;
    public static final int[] ATTRS_s5;
    public static final int[] ATTRS_y5;
    public static final int[] ATTRS_z5;
    public static final int[] ATTRS_A5;
    public static final int[] ATTRS_L5;
    public static final int[] ATTRS_M5;
    public static final int[] ATTRS_N5;
    public static final int[] ATTRS_O5;
    public static final int[] ATTRS_P5;
    public static final int[] ATTRS_Q5;
    public static final int[] ATTRS_R5;
    public static final int[] ATTRS_S5;
    public static final int[] ATTRS_T5;
    public static final int[] ATTRS_U5;
    public static final int[] ATTRS_i6;
    public static final int[] ATTRS_k6;
    public static final int[] ATTRS_D7;
    public static final int[] ATTRS_H7;
    public static final int[] ATTRS_I7;
    public static final int[] ATTRS_J7;
    public static final int[] ATTRS_K7;
    public static final int[] ATTRS_L7;
    public static final int[] ATTRS_M7;
    public static final int[] ATTRS_N7;
    public static final int[] ATTRS_O7;
    public static final int[] ATTRS_P7;
    /**
     * Each ID_ field is a constant variable, so javac copies its literal into every class that
     * reads it, and reading one does not initialize this class. After a value here changes, code
     * compiled against the old value keeps using the old number until that code is recompiled as
     * well.
     */
    public static final int ID_A0 = 23;
    public static final int ID_A1 = 7;
    public static final int ID_A2 = 9;
    public static final int ID_A3 = 1;
    public static final int ID_A4 = 17;
    public static final int ID_A6 = 15;
    /**
     * 69 is usable only with an array of at least 70 entries, such as ATTRS_k6 with 72 or ATTRS_v
     * with 127; against a short array like ATTRS_H7, which has 30, the read throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int ID_A7 = 69;
    /**
     * 0 is in range for every array here except the two empty ones, ATTRS_d and ATTRS_q, where
     * even index 0 throws.
     */
    public static final int ID_B = 0;
    public static final int ID_B0 = 24;
    public static final int ID_B1 = 8;
    public static final int ID_B2 = 10;
    public static final int ID_B4 = 18;
    /**
     * Shares the value 0 with ID_B, ID_C3, ID_E7 and others. Equal numbers do not mean the same
     * entry, because each is only a position, and two such constants cannot both label cases in
     * one switch statement, since the compiler rejects duplicate case values.
     */
    public static final int ID_B5 = 0;
    public static final int ID_B6 = 16;
    public static final int ID_B7 = 70;
    public static final int ID_C = 1;
    public static final int ID_C0 = 25;
    public static final int ID_C1 = 9;
    public static final int ID_C2 = 11;
    public static final int ID_C3 = 0;
    public static final int ID_C4 = 19;
    public static final int ID_C5 = 1;
    public static final int ID_C6 = 17;
    /**
     * 71 is the largest value among the ID_ constants; ATTRS_k6, with positions 0 to 71, is just
     * long enough for it, as are longer arrays such as ATTRS_v.
     */
    public static final int ID_C7 = 71;
    public static final int ID_D = 2;
    public static final int ID_D0 = 26;
    public static final int ID_D1 = 10;
    public static final int ID_D2 = 12;
    public static final int ID_D3 = 1;
    public static final int ID_D4 = 20;
    public static final int ID_D5 = 2;
    public static final int ID_D6 = 18;
    public static final int ID_E = 3;
    public static final int ID_E0 = 27;
    public static final int ID_E1 = 11;
    public static final int ID_E2 = 13;
    public static final int ID_E4 = 21;
    public static final int ID_E5 = 3;
    public static final int ID_E6 = 19;
    public static final int ID_E7 = 0;
    public static final int ID_F = 4;
    public static final int ID_F0 = 28;
    public static final int ID_F1 = 12;
    public static final int ID_F2 = 14;
    public static final int ID_F4 = 22;
    public static final int ID_F5 = 4;
    public static final int ID_F6 = 20;
    public static final int ID_F7 = 1;
    public static final int ID_G = 5;
    public static final int ID_G0 = 29;
    /**
     * Steps from ID_F1 at 12 straight to 15; no constant with the 1 suffix holds 13 or 14, so
     * entries at those positions can only be reached by a literal index.
     */
    public static final int ID_G1 = 15;
    /**
     * Same value as ID_G1. The two reach the same entry only when applied to the same array, so
     * pick a constant by its name rather than by a matching number.
     */
    public static final int ID_G2 = 15;
    public static final int ID_G3 = 0;
    public static final int ID_G4 = 23;
    public static final int ID_G5 = 5;
    public static final int ID_G6 = 21;
    public static final int ID_G7 = 2;
    public static final int ID_H = 6;
    public static final int ID_H0 = 30;
    public static final int ID_H1 = 16;
    public static final int ID_H2 = 16;
    public static final int ID_H3 = 1;
    public static final int ID_H4 = 24;
    public static final int ID_H5 = 6;
    public static final int ID_H6 = 22;
    public static final int ID_I = 7;
    public static final int ID_I0 = 31;
    /**
     * The run ID_A2 to ID_K2 goes 9, 10 and so on up to 16, then 19, 20, 21, so positions 17 and
     * 18 have no constant in that run.
     */
    public static final int ID_I2 = 19;
    public static final int ID_I3 = 2;
    public static final int ID_I4 = 25;
    public static final int ID_I5 = 7;
    public static final int ID_I6 = 23;
    public static final int ID_J = 8;
    public static final int ID_J0 = 32;
    public static final int ID_J1 = 0;
    public static final int ID_J2 = 20;
    public static final int ID_J4 = 26;
    public static final int ID_J5 = 8;
    public static final int ID_J6 = 24;
    public static final int ID_K = 9;
    public static final int ID_K0 = 33;
    public static final int ID_K2 = 21;
    public static final int ID_K3 = 0;
    public static final int ID_K4 = 27;
    public static final int ID_K5 = 9;
    public static final int ID_K6 = 25;
    public static final int ID_L = 10;
    public static final int ID_L0 = 34;
    public static final int ID_L3 = 1;
    /**
     * Read in name order, ID_j4 to ID_z4 count 0 to 16 and ID_A4 to ID_K4 continue from 17 to 27;
     * this one jumps to 30, so 28 and 29 are left without a name.
     */
    public static final int ID_L4 = 30;
    public static final int ID_L6 = 26;
    public static final int ID_M = 11;
    public static final int ID_M0 = 35;
    public static final int ID_M2 = 0;
    public static final int ID_M3 = 2;
    public static final int ID_M4 = 31;
    public static final int ID_M6 = 27;
    public static final int ID_N = 12;
    public static final int ID_N0 = 36;
    public static final int ID_N2 = 1;
    public static final int ID_N4 = 32;
    public static final int ID_N6 = 28;
    public static final int ID_O = 13;
    public static final int ID_O0 = 37;
    public static final int ID_O1 = 0;
    public static final int ID_O2 = 2;
    public static final int ID_O3 = 0;
    public static final int ID_O4 = 33;
    public static final int ID_O6 = 29;
    public static final int ID_P = 14;
    /**
     * ID_d0 through ID_O0 count 0 to 37 without a gap; this one is 39, so 38 is skipped before the
     * run continues up to ID_R0 at 41.
     */
    public static final int ID_P0 = 39;
    public static final int ID_P1 = 1;
    public static final int ID_P2 = 3;
    public static final int ID_P3 = 1;
    public static final int ID_P4 = 34;
    public static final int ID_P6 = 30;
    public static final int ID_Q = 15;
    public static final int ID_Q0 = 40;
    public static final int ID_Q1 = 2;
    public static final int ID_Q6 = 31;
    public static final int ID_R = 16;
    public static final int ID_R0 = 41;
    public static final int ID_R2 = 1;
    public static final int ID_R3 = 0;
    public static final int ID_R6 = 32;
    public static final int ID_S = 17;
    public static final int ID_S2 = 2;
    public static final int ID_S3 = 1;
    public static final int ID_S6 = 33;
    public static final int ID_T = 18;
    public static final int ID_T2 = 3;
    public static final int ID_T3 = 2;
    public static final int ID_T6 = 34;
    public static final int ID_U = 19;
    public static final int ID_U2 = 4;
    public static final int ID_U3 = 3;
    public static final int ID_U6 = 35;
    public static final int ID_V = 20;
    public static final int ID_V0 = 0;
    public static final int ID_V2 = 6;
    public static final int ID_V3 = 4;
    public static final int ID_V5 = 0;
    public static final int ID_V6 = 36;
    public static final int ID_W = 21;
    public static final int ID_W0 = 1;
    public static final int ID_W2 = 7;
    public static final int ID_W4 = 0;
    public static final int ID_W5 = 1;
    public static final int ID_W6 = 37;
    /**
     * ID_B through ID_W count 0 to 21, and this one is 23, so 22 has no constant in that run.
     */
    public static final int ID_X = 23;
    public static final int ID_X2 = 8;
    public static final int ID_X5 = 2;
    public static final int ID_X6 = 38;
    /**
     * Drops back to 0 right after ID_X at 23. ID_ values are neither unique nor ordered across the
     * class, so sorting or grouping the constants by value mixes unrelated runs.
     */
    public static final int ID_Y0 = 0;
    public static final int ID_Y2 = 9;
    public static final int ID_Y5 = 3;
    public static final int ID_Y6 = 39;
    public static final int ID_Z0 = 1;
    public static final int ID_Z5 = 4;
    public static final int ID_Z6 = 40;
    public static final int ID_a1 = 2;
    public static final int ID_a3 = 0;
    public static final int ID_a6 = 5;
    public static final int ID_a7 = 41;
    public static final int ID_b3 = 1;
    public static final int ID_b5 = 0;
    public static final int ID_b6 = 6;
    public static final int ID_b7 = 42;
    public static final int ID_c3 = 2;
    public static final int ID_c6 = 7;
    public static final int ID_c7 = 43;
    public static final int ID_d0 = 0;
    public static final int ID_d3 = 3;
    public static final int ID_d5 = 0;
    public static final int ID_d6 = 8;
    public static final int ID_d7 = 44;
    public static final int ID_e0 = 1;
    public static final int ID_e3 = 4;
    public static final int ID_e6 = 9;
    public static final int ID_e7 = 45;
    public static final int ID_f0 = 2;
    public static final int ID_f3 = 5;
    public static final int ID_f6 = 10;
    public static final int ID_f7 = 46;
    public static final int ID_g0 = 3;
    public static final int ID_g3 = 6;
    /**
     * ID_a6 to ID_f6 count 5 to 10, this is 12 and ID_h6 is 14, so 11 and 13 go unnamed in this
     * run, while in the run ID_l6 to ID_z6 those two values are ID_w6 and ID_y6.
     */
    public static final int ID_g6 = 12;
    public static final int ID_g7 = 47;
    public static final int ID_h0 = 4;
    public static final int ID_h3 = 7;
    public static final int ID_h5 = 0;
    public static final int ID_h6 = 14;
    public static final int ID_h7 = 48;
    public static final int ID_i0 = 5;
    public static final int ID_i3 = 8;
    public static final int ID_i5 = 1;
    public static final int ID_i7 = 49;
    public static final int ID_j0 = 6;
    public static final int ID_j3 = 9;
    public static final int ID_j4 = 0;
    public static final int ID_j5 = 2;
    public static final int ID_j6 = 0;
    public static final int ID_j7 = 50;
    public static final int ID_k0 = 7;
    public static final int ID_k2 = 0;
    public static final int ID_k4 = 1;
    public static final int ID_k5 = 3;
    public static final int ID_k7 = 51;
    public static final int ID_l0 = 8;
    public static final int ID_l2 = 1;
    public static final int ID_l4 = 2;
    public static final int ID_l5 = 4;
    public static final int ID_l6 = 0;
    public static final int ID_l7 = 52;
    public static final int ID_m0 = 9;
    public static final int ID_m2 = 2;
    public static final int ID_m3 = 0;
    public static final int ID_m4 = 3;
    public static final int ID_m5 = 5;
    public static final int ID_m6 = 1;
    public static final int ID_m7 = 53;
    public static final int ID_n = 0;
    public static final int ID_n0 = 10;
    public static final int ID_n2 = 3;
    public static final int ID_n3 = 1;
    public static final int ID_n4 = 4;
    public static final int ID_n5 = 6;
    public static final int ID_n6 = 2;
    public static final int ID_n7 = 54;
    public static final int ID_o = 1;
    public static final int ID_o0 = 11;
    public static final int ID_o2 = 4;
    public static final int ID_o3 = 2;
    public static final int ID_o4 = 5;
    public static final int ID_o5 = 7;
    public static final int ID_o6 = 3;
    public static final int ID_o7 = 55;
    public static final int ID_p = 2;
    public static final int ID_p0 = 12;
    public static final int ID_p2 = 5;
    public static final int ID_p3 = 3;
    public static final int ID_p4 = 6;
    public static final int ID_p5 = 8;
    public static final int ID_p6 = 4;
    public static final int ID_p7 = 56;
    public static final int ID_q0 = 13;
    public static final int ID_q1 = 0;
    public static final int ID_q3 = 4;
    public static final int ID_q4 = 7;
    public static final int ID_q5 = 9;
    public static final int ID_q6 = 5;
    public static final int ID_q7 = 57;
    public static final int ID_r0 = 14;
    public static final int ID_r1 = 1;
    public static final int ID_r2 = 0;
    public static final int ID_r3 = 6;
    public static final int ID_r4 = 8;
    public static final int ID_r6 = 6;
    public static final int ID_r7 = 58;
    public static final int ID_s0 = 15;
    public static final int ID_s2 = 1;
    public static final int ID_s3 = 7;
    public static final int ID_s4 = 9;
    public static final int ID_s6 = 7;
    public static final int ID_s7 = 59;
    public static final int ID_t0 = 16;
    public static final int ID_t1 = 0;
    public static final int ID_t2 = 2;
    public static final int ID_t3 = 8;
    public static final int ID_t4 = 10;
    public static final int ID_t5 = 2;
    public static final int ID_t6 = 8;
    /**
     * ID_a7 to ID_s7 count 41 to 59, and this one is 62, so 60 and 61 have no constant before the
     * run goes on to ID_C7 at 71.
     */
    public static final int ID_t7 = 62;
    public static final int ID_u0 = 17;
    public static final int ID_u1 = 1;
    public static final int ID_u2 = 3;
    public static final int ID_u3 = 9;
    public static final int ID_u4 = 11;
    public static final int ID_u5 = 3;
    public static final int ID_u6 = 9;
    public static final int ID_u7 = 63;
    public static final int ID_v0 = 18;
    public static final int ID_v1 = 2;
    public static final int ID_v2 = 4;
    public static final int ID_v3 = 10;
    public static final int ID_v4 = 12;
    public static final int ID_v5 = 4;
    public static final int ID_v6 = 10;
    public static final int ID_v7 = 64;
    public static final int ID_w0 = 19;
    public static final int ID_w1 = 3;
    public static final int ID_w2 = 5;
    public static final int ID_w4 = 13;
    public static final int ID_w5 = 5;
    public static final int ID_w6 = 11;
    public static final int ID_w7 = 65;
    public static final int ID_x0 = 20;
    public static final int ID_x1 = 4;
    public static final int ID_x2 = 6;
    public static final int ID_x4 = 14;
    public static final int ID_x5 = 6;
    public static final int ID_x6 = 12;
    public static final int ID_x7 = 66;
    public static final int ID_y0 = 21;
    public static final int ID_y1 = 5;
    public static final int ID_y2 = 7;
    public static final int ID_y4 = 15;
    public static final int ID_y6 = 13;
    public static final int ID_y7 = 67;
    public static final int ID_z0 = 22;
    public static final int ID_z1 = 6;
    public static final int ID_z2 = 8;
    public static final int ID_z3 = 0;
    public static final int ID_z4 = 16;
    public static final int ID_z6 = 14;
    public static final int ID_z7 = 68;

    static {
        // Runs once, at class initialization, and each assignment builds a new array from its
        // literal list. No assignment reads another field, so their order does not matter.
        // Positions follow the listed order: ATTRS_a gets 29 values at indexes 0 to 28, and
        // 2130969042, the thirteenth listed, sits at index 12.
        ATTRS_a = new int[]{
                2130968649, 2130968656, 2130968657, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947,
                2130968948, 2130968987, 2130969010, 2130969011, 2130969042, 2130969174, 2130969182, 2130969188,
                2130969189, 2130969193, 2130969212, 2130969235, 2130969369, 2130969515, 2130969571, 2130969579,
                2130969580, 2130969720, 2130969724, 2130969857, 2130969871};
        // 16842931 also opens ATTRS_k1, ATTRS_e2 and ATTRS_i4. Each list builds its own array, so
        // changing the value here leaves those arrays as they are, and a value shared by several
        // arrays has to be edited in each list.
        ATTRS_b = new int[]{
                16842931};
        ATTRS_c = new int[]{
                16843071};
        ATTRS_d = new int[0];
        // Five of these six values also occur in ATTRS_a, but not always at the same index:
        // 2130968656 is index 1 in both, while 2130969174 is index 3 here and index 13 in ATTRS_a,
        // so an index meant for one array does not carry over to the other.
        ATTRS_e = new int[]{
                2130968649, 2130968656, 2130968858, 2130969174, 2130969724, 2130969871};
        ATTRS_f = new int[]{
                2130969071, 2130969218};
        // Eight values at indexes 0 to 7; its first value, 16842994, also appears as the second
        // value of ATTRS_S5, one more case of a single number sitting at different positions in
        // different arrays.
        ATTRS_g = new int[]{
                16842994, 2130968722, 2130968725, 2130969358, 2130969359, 2130969510, 2130969659, 2130969667};
        // Holds the same six values in the same order as ATTRS_N5, yet each assignment creates its
        // own array, so the two fields never refer to the same object and editing one list does
        // not change the other.
        ATTRS_h = new int[]{
                16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // Its second value, 16843161, is the first value of ATTRS_j and the only value of
        // ATTRS_O5, so the same number is index 1 here and index 0 in both of those.
        ATTRS_i = new int[]{
                16842960, 16843161};
        ATTRS_j = new int[]{
                16843161, 16843849, 16843850, 16843851};
        // Nine values; its fourth, 2130969042, is also the only value of ATTRS_n1, so the number
        // this array holds at index 3 is held at index 0 there.
        ATTRS_k = new int[]{
                16842964, 16843919, 16844096, 2130969042, 2130969072, 2130969347, 2130969348, 2130969349,
                2130969710};
        ATTRS_l = new int[]{
                2130969701, 2130969702, 2130969706, 2130969707};
        ATTRS_m = new int[]{
                2130969342, 2130969343, 2130969344};
        ATTRS_q = new int[0];
        ATTRS_r = new int[]{
                16843033, 2130969689, 2130969854, 2130969855};
        ATTRS_s = new int[]{
                16843074, 2130969848, 2130969849, 2130969850};
        ATTRS_t = new int[]{
                16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        // Holds 22 values and ends with 2130969767 and 2130969822, the same last two values as
        // ATTRS_U5. Here they sit at indexes 20 and 21, while ATTRS_U5, with 16 values, holds them
        // at 14 and 15.
        ATTRS_u = new int[]{
                16842804, 2130968643, 2130968644, 2130968645, 2130968646, 2130968647, 2130969023, 2130969024,
                2130969025, 2130969026, 2130969028, 2130969029, 2130969030, 2130969031, 2130969046, 2130969112,
                2130969148, 2130969158, 2130969261, 2130969351, 2130969767, 2130969822};
        // Fifteen lines of eight plus a last line of seven give 15 × 8 + 7 = 127 values. Appending
        // a value adds index 127 and shifts nothing, but inserting one earlier moves every later
        // value up by one, so an index computed for the old layout would then read the value that
        // used to sit just before its target.
        ATTRS_v = new int[]{
                16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
                2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593,
                2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
                2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
                2130968610, 2130968611, 2130968616, 2130968619, 2130968620, 2130968621, 2130968622, 2130968641,
                2130968695, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968727, 2130968728,
                2130968804, 2130968815, 2130968871, 2130968872, 2130968873, 2130968875, 2130968876, 2130968877,
                2130968878, 2130968903, 2130968905, 2130968927, 2130968958, 2130969007, 2130969008, 2130969009,
                2130969013, 2130969018, 2130969035, 2130969036, 2130969039, 2130969040, 2130969041, 2130969188,
                2130969206, 2130969354, 2130969355, 2130969356, 2130969357, 2130969360, 2130969361, 2130969362,
                2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969542, 2130969543,
                2130969544, 2130969570, 2130969572, 2130969587, 2130969589, 2130969590, 2130969591, 2130969630,
                2130969633, 2130969634, 2130969635, 2130969677, 2130969678, 2130969731, 2130969790, 2130969792,
                2130969793, 2130969794, 2130969796, 2130969797, 2130969798, 2130969799, 2130969810, 2130969811,
                2130969874, 2130969875, 2130969877, 2130969878, 2130969915, 2130969929, 2130969930, 2130969931,
                2130969932, 2130969933, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938};
        // Eight, eight and six values per line give 22, at indexes 0 to 21; the line breaks mean
        // nothing to the compiler, so counting by line is only a quick check of the length.
        ATTRS_w = new int[]{
                2130968650, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664, 2130968666, 2130968667,
                2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130969190,
                2130969191, 2130969425, 2130969522, 2130969524, 2130969913, 2130969914};
        ATTRS_x = new int[]{
                16843065, 2130969179, 2130969213, 2130969454, 2130969652, 2130969654, 2130969886, 2130969889,
                2130969894};
        ATTRS_y = new int[]{
                2130968618, 2130968658, 2130969042, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096,
                2130969097, 2130969098, 2130969183, 2130969449, 2130969514, 2130969535, 2130969537, 2130969538,
                2130969601};
        ATTRS_z = new int[]{
                16843072, 2130968933, 2130969229};
        // Its 24 values begin with the same five numbers, in the same order, as ATTRS_s5
        // (16843039, 16843040, 16843840, 2130968658, 2130968681), so indexes 0 to 4 agree between
        // the two; they differ from index 5 on.
        ATTRS_A = new int[]{
                16843039, 16843040, 16843840, 2130968658, 2130968681, 2130968682, 2130968683, 2130968684,
                2130968685, 2130968687, 2130968688, 2130968689, 2130968690, 2130969166, 2130969374, 2130969375,
                2130969376, 2130969535, 2130969537, 2130969538, 2130969541, 2130969639, 2130969647, 2130969651};
        ATTRS_Y = new int[]{
                2130968623};
        ATTRS_Z = new int[]{
                2130969586, 2130969650};
        // Thirteen values; 2130968949, 2130968950, 2130968952, 2130968953 and 2130968955 also
        // appear in ATTRS_r5 but with other indexes, for example 2130968952 is index 10 here and
        // index 3 there.
        ATTRS_a0 = new int[]{
                16843071, 16843072, 2130968731, 2130968732, 2130968733, 2130968735, 2130968736, 2130968737,
                2130968949, 2130968950, 2130968952, 2130968953, 2130968955};
        ATTRS_b0 = new int[]{
                16843016, 2130968801, 2130968802, 2130968803};
        // Nine values, then eight on each of the next four lines, then one, give 42 values at
        // indexes 0 to 41.
        ATTRS_c0 = new int[]{
                16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968807, 2130968808,
                2130968812, 2130968813, 2130968816, 2130968817, 2130968818, 2130968820, 2130968821, 2130968822,
                2130968823, 2130968824, 2130968825, 2130968826, 2130968831, 2130968832, 2130968833, 2130968835,
                2130968851, 2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968857, 2130969058,
                2130969180, 2130969194, 2130969198, 2130969604, 2130969639, 2130969647, 2130969656, 2130969812,
                2130969827};
        // Seven values; 2130969636 is index 4 here and index 2 in ATTRS_L2, and 2130969669 is the
        // last value in both, at index 6 here and index 3 there.
        ATTRS_S0 = new int[]{
                2130968806, 2130968827, 2130968828, 2130968829, 2130969636, 2130969668, 2130969669};
        ATTRS_T0 = new int[]{
                2130969214, 2130969216, 2130969217};
        ATTRS_U0 = new int[]{
                2130968847, 2130968850};
        ATTRS_X0 = new int[]{
                2130968848, 2130969405, 2130969637};
        ATTRS_b1 = new int[]{
                2130968862, 2130968863, 2130968864, 2130968956, 2130969074, 2130969075, 2130969076, 2130969077,
                2130969078, 2130969079, 2130969080, 2130969081, 2130969091, 2130969160, 2130969428, 2130969624,
                2130969626, 2130969711, 2130969857, 2130969859, 2130969860, 2130969867, 2130969870, 2130969873};
        ATTRS_c1 = new int[]{
                2130969272, 2130969273};
        ATTRS_d1 = new int[]{
                16843173, 16843551, 16844359, 2130968624, 2130969257};
        ATTRS_e1 = new int[]{
                16843015, 2130968719, 2130968729, 2130968730};
        // Holds 124 values, indexes 0 to 123, and opens with 16842948, the same first value as
        // ATTRS_g1, ATTRS_i1 and ATTRS_c2.
        ATTRS_f1 = new int[]{
                16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
                16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968628, 2130968631,
                2130968676, 2130968677, 2130968678, 2130968800, 2130968938, 2130968939, 2130969022, 2130969128,
                2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136,
                2130969137, 2130969138, 2130969139, 2130969140, 2130969142, 2130969143, 2130969144, 2130969145,
                2130969146, 2130969170, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279,
                2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287,
                2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295,
                2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303,
                2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311,
                2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319,
                2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328,
                2130969329, 2130969333, 2130969346, 2130969504, 2130969505, 2130969550, 2130969557, 2130969563,
                2130969581, 2130969582, 2130969583, 2130969897, 2130969899, 2130969901, 2130969920};
        // Holds 115 values, indexes 0 to 114. It has none of the numbers from 16843551 to 16843560
        // that ATTRS_f1 and ATTRS_i1 both list, so those values have no position at all in this
        // array.
        ATTRS_g1 = new int[]{
                16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
                16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
                16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968676, 2130968677, 2130968678,
                2130968800, 2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968935, 2130968938,
                2130968939, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134,
                2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969142, 2130969143,
                2130969144, 2130969145, 2130969146, 2130969170, 2130969265, 2130969274, 2130969275, 2130969276,
                2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284,
                2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292,
                2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300,
                2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308,
                2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316,
                2130969317, 2130969318, 2130969319, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
                2130969326, 2130969327, 2130969328, 2130969329, 2130969333, 2130969341, 2130969346};
        ATTRS_h1 = new int[]{
                2130968941, 2130969562};
        // Close to ATTRS_f1 in content, but the offset between matching indexes changes along the
        // list: 16843551 is index 13 in ATTRS_f1 and 15 here, because 16843189 and 16843190 come
        // first, while 2130969128 is index 36 there and 40 here, after 2130968934 and 2130969005
        // add two more. No single offset converts an index of one array into an index of the
        // other.
        ATTRS_i1 = new int[]{
                16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
                16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
                2130968628, 2130968631, 2130968676, 2130968677, 2130968678, 2130968800, 2130968934, 2130968938,
                2130968939, 2130969005, 2130969022, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132,
                2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140,
                2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969170, 2130969274, 2130969275,
                2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283,
                2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291,
                2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300,
                2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308,
                2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969316, 2130969317,
                2130969318, 2130969319, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326,
                2130969327, 2130969328, 2130969329, 2130969333, 2130969346, 2130969504, 2130969505, 2130969550,
                2130969557, 2130969563, 2130969583, 2130969899, 2130969901};
        ATTRS_j1 = new int[]{
                2130969256, 2130969709};
        // Seven values; it opens with 16842931 like ATTRS_b, so index 0 holds that same number in
        // both arrays, while indexes 1 to 6 exist only here.
        ATTRS_k1 = new int[]{
                16842931, 2130969268, 2130969269, 2130969271, 2130969320, 2130969331, 2130969332};
        ATTRS_l1 = new int[]{
                2130968639, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968988,
                2130968989, 2130968990, 2130969451};
        ATTRS_m1 = new int[]{
                2130968637, 2130968638, 2130968675, 2130968870, 2130969027, 2130969165, 2130969676, 2130969833};
        ATTRS_n1 = new int[]{
                2130969042};
        ATTRS_o1 = new int[]{
                2130968861, 2130969042, 2130969082, 2130969083, 2130969180, 2130969656, 2130969660};
        ATTRS_p1 = new int[]{
                2130968679, 2130968680};
        ATTRS_s1 = new int[]{
                16842766, 2130968658, 2130968659, 2130968694, 2130969042, 2130969058, 2130969099, 2130969100,
                2130969180, 2130969192, 2130969427, 2130969577, 2130969604, 2130969639, 2130969647, 2130969656,
                2130969909};
        // Its only value is the first value of ATTRS_p1, so index 0 gives the same number in both
        // arrays, while index 1 exists only in ATTRS_p1.
        ATTRS_I1 = new int[]{
                2130968679};
        ATTRS_K1 = new int[]{
                2130969246, 2130969352};
        ATTRS_L1 = new int[]{
                2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156};
        ATTRS_M1 = new int[]{
                16844082, 16844083, 16844095, 16844143, 16844144, 2130969147, 2130969157, 2130969158, 2130969159,
                2130969906};
        ATTRS_N1 = new int[]{
                16843017, 16843264, 2130969162};
        // ATTRS_S1 below has the same first and last values without the middle one, so 16842961 is
        // index 2 here and index 1 there.
        ATTRS_R1 = new int[]{
                16842755, 16842960, 16842961};
        ATTRS_S1 = new int[]{
                16842755, 16842961};
        // Twelve values, indexes 0 to 11; its last four numbers, 16844048 to 16844051, are listed
        // consecutively.
        ATTRS_T1 = new int[]{
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        ATTRS_U1 = new int[]{
                16843173, 16844052};
        ATTRS_V1 = new int[]{
                2130968626, 2130968691, 2130968713, 2130968957, 2130968978, 2130969207, 2130969208, 2130969209,
                2130969210, 2130969533, 2130969618, 2130969619, 2130969621, 2130969922};
        // Its seven values appear contiguously in ATTRS_A at indexes 14 to 20, so index p here
        // matches index p + 14 there; for example 2130969535 is index 3 here and index 17 in
        // ATTRS_A.
        ATTRS_W1 = new int[]{
                2130969374, 2130969375, 2130969376, 2130969535, 2130969537, 2130969538, 2130969541};
        ATTRS_X1 = new int[]{
                16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
                16843560, 16843770, 16843840, 2130968980, 2130969163, 2130969504, 2130969506, 2130969897, 2130969899,
                2130969901};
        ATTRS_Y1 = new int[]{
                16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130968980, 2130969163, 2130969504, 2130969506, 2130969899, 2130969901, 2130969924,
                2130969925, 2130969926, 2130969927, 2130969928};
        ATTRS_Z1 = new int[]{
                2130968980, 2130969022, 2130969163, 2130969254, 2130969506, 2130969550, 2130969552, 2130969553,
                2130969554, 2130969555, 2130969670, 2130969899};
        // Has 21 values, like ATTRS_Y1, and the first 16 (indexes 0 to 15) are identical in both.
        // At index 16 this array lists 2130969923, which pushes 2130969924 to index 17, where
        // ATTRS_Y1 has it at index 16.
        ATTRS_a2 = new int[]{
                16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130968980, 2130969163, 2130969504, 2130969506, 2130969899, 2130969901, 2130969923,
                2130969924, 2130969925, 2130969926, 2130969927};
        ATTRS_b2 = new int[]{
                2130969163, 2130969506, 2130969507, 2130969508, 2130969525, 2130969527, 2130969528, 2130969903,
                2130969904, 2130969905, 2130969917, 2130969918, 2130969919};
        // Nine values, then eight lines of eight, then three, give 76 values at indexes 0 to 75.
        ATTRS_c2 = new int[]{
                16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
                2130968676, 2130968677, 2130968678, 2130968800, 2130968938, 2130968939, 2130969170, 2130969274,
                2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282,
                2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290,
                2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298,
                2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306,
                2130969307, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315,
                2130969316, 2130969317, 2130969318, 2130969319, 2130969321, 2130969322, 2130969323, 2130969324,
                2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969333, 2130969346, 2130969426,
                2130969430, 2130969453, 2130969457};
        // Nine values; 16842948 is its second value, index 1, while the same number is index 0 in
        // ATTRS_O7, ATTRS_f1 and others.
        ATTRS_d2 = new int[]{
                16842927, 16842948, 16843046, 16843047, 16843048, 2130969011, 2130969016, 2130969431, 2130969655};
        ATTRS_e2 = new int[]{
                16842931, 16842996, 16842997, 16843137};
        ATTRS_f2 = new int[]{
                2130969211, 2130969215};
        ATTRS_g2 = new int[]{
                16843436, 16843437};
        ATTRS_h2 = new int[]{
                2130968651, 2130968652, 2130968653, 2130968654};
        ATTRS_i2 = new int[]{
                2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382};
        ATTRS_j2 = new int[]{
                16843296, 16843916, 2130969663, 2130969664, 2130969665, 2130969666};
        // Eight, nine, then eight values per line would misread it; counted entry by entry it
        // holds 9 + 9 + 4 = 22 values, at indexes 0 to 21.
        ATTRS_q2 = new int[]{
                16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968658, 2130968659, 2130968966,
                2130969042, 2130969193, 2130969195, 2130969196, 2130969197, 2130969199, 2130969200, 2130969604,
                2130969639, 2130969647, 2130969712, 2130969713, 2130969872};
        ATTRS_L2 = new int[]{
                16842766, 2130968805, 2130969636, 2130969669};
        ATTRS_Q2 = new int[]{
                16843277, 2130968993, 2130968994, 2130968995, 2130968996, 2130969520, 2130969588, 2130969939,
                2130969940, 2130969941};
        ATTRS_Z2 = new int[]{
                16843191, 16843192, 16843193, 16843194, 2130969227, 2130969239, 2130969240, 2130969247,
                2130969248, 2130969252};
        ATTRS_k3 = new int[]{
                16843237, 2130968734, 2130968807, 2130968809, 2130968810, 2130968811, 2130968812, 2130969604,
                2130969639, 2130969647, 2130969703, 2130969712, 2130969713};
        ATTRS_l3 = new int[]{
                16843015, 2130968719, 2130968721, 2130968723, 2130968724, 2130968729, 2130968799, 2130968814,
                2130969060, 2130969067, 2130969911};
        ATTRS_w3 = new int[]{
                2130969704, 2130969705};
        ATTRS_x3 = new int[]{
                2130969012, 2130969014, 2130969015, 2130969017, 2130969262};
        // Its second value, 2130969911, is the only value of ATTRS_R5 and the last value of
        // ATTRS_l3, so it is index 1 here, index 0 there and index 10 in ATTRS_l3.
        ATTRS_y3 = new int[]{
                2130968729, 2130969911};
        // These two values appear next to each other in several other arrays, including ATTRS_A,
        // ATTRS_c0 and ATTRS_k3, but at different indexes each time; in ATTRS_A they are indexes
        // 21 and 22.
        ATTRS_B3 = new int[]{
                2130969639, 2130969647};
        ATTRS_E3 = new int[]{
                2130969836, 2130969837, 2130969838, 2130969890, 2130969891, 2130969892};
        // Differs from ATTRS_J3 only in its first value, so index 0 gives a different number in
        // the two arrays, while indexes 1 and 2 give the same numbers.
        ATTRS_F3 = new int[]{
                16843958, 16844159, 2130969351};
        ATTRS_J3 = new int[]{
                16842804, 16844159, 2130969351};
        ATTRS_N3 = new int[]{
                2130968849, 2130969255};
        ATTRS_Q3 = new int[]{
                2130969370, 2130969372, 2130969514, 2130969721, 2130969858};
        ATTRS_W3 = new int[]{
                16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        // Nine, nine and five values give 23, at indexes 0 to 22.
        ATTRS_X3 = new int[]{
                16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968625, 2130968942,
                2130969199, 2130969200, 2130969523, 2130969653, 2130969880};
        ATTRS_Y3 = new int[]{
                16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969576, 2130969714};
        ATTRS_Z3 = new int[]{
                2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463};
        ATTRS_a4 = new int[]{
                2130968628, 2130968631, 2130969022, 2130969503, 2130969505, 2130969550, 2130969581, 2130969582,
                2130969583, 2130969899};
        ATTRS_b4 = new int[]{
                2130969526, 2130969529};
        ATTRS_c4 = new int[]{
                2130968634, 2130968979, 2130969265, 2130969464, 2130969504, 2130969657};
        ATTRS_d4 = new int[]{
                2130968997, 2130969266};
        ATTRS_e4 = new int[]{
                2130969764, 2130969765, 2130969766};
        ATTRS_f4 = new int[]{
                16843093, 16843097, 16843173, 2130969373, 2130969639};
        ATTRS_g4 = new int[]{
                2130968658, 2130969042, 2130969225, 2130969226, 2130969231, 2130969232, 2130969236, 2130969237,
                2130969238, 2130969250, 2130969251, 2130969252, 2130969260, 2130969448};
        ATTRS_h4 = new int[]{
                2130969173, 2130969234, 2130969450, 2130969535, 2130969541};
        // Eight values on each of four lines plus three give 35, at indexes 0 to 34.
        ATTRS_i4 = new int[]{
                16842931, 16842964, 16842973, 16843039, 2130968697, 2130969014, 2130969015, 2130969033,
                2130969042, 2130969173, 2130969226, 2130969228, 2130969230, 2130969231, 2130969232, 2130969233,
                2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245,
                2130969249, 2130969252, 2130969253, 2130969448, 2130969639, 2130969647, 2130969715, 2130969716,
                2130969717, 2130969718, 2130969881};
        ATTRS_Q4 = new int[]{
                2130968846, 2130969762};
        // Eight, eight and three values give 19, at indexes 0 to 18.
        ATTRS_R4 = new int[]{
                2130968640, 2130969019, 2130969020, 2130969021, 2130969350, 2130969422, 2130969429, 2130969509,
                2130969518, 2130969531, 2130969617, 2130969684, 2130969685, 2130969686, 2130969687, 2130969688,
                2130969882, 2130969883, 2130969884};
        ATTRS_S4 = new int[]{
                16843126, 16843465, 2130969532};
        ATTRS_T4 = new int[]{
                2130969700};
        ATTRS_U4 = new int[]{
                16842972, 16843551, 2130969308, 2130969504, 2130969920};
        ATTRS_V4 = new int[]{
                2130969405};
        ATTRS_X4 = new int[]{
                2130969455, 2130969912};
        ATTRS_Y4 = new int[]{
                2130969534, 2130969540};
        ATTRS_Z4 = new int[]{
                16842948, 16842987, 16842993, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105,
                2130969267, 2130969603, 2130969675, 2130969690};
        ATTRS_a5 = new int[]{
                2130969219};
        ATTRS_c5 = new int[]{
                2130968686};
        ATTRS_e5 = new int[]{
                16842804, 16843087, 16843088, 2130968998, 2130969001, 2130969042, 2130969161, 2130969181,
                2130969514, 2130969712, 2130969713, 2130969856};
        // Nine, eight, eight and two values give 27, at indexes 0 to 26.
        ATTRS_f5 = new int[]{
                16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968629, 2130968630,
                2130968642, 2130968851, 2130968932, 2130969000, 2130969168, 2130969173, 2130969181, 2130969201,
                2130969264, 2130969584, 2130969585, 2130969627, 2130969628, 2130969629, 2130969719, 2130969728,
                2130969910, 2130969921};
        ATTRS_g5 = new int[]{
                2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968967, 2130968968, 2130968969,
                2130968970, 2130968971};
        ATTRS_r5 = new int[]{
                2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130969639,
                2130969647, 2130969712, 2130969713};
        ATTRS_s5 = new int[]{
                16843039, 16843040, 16843840, 2130968658, 2130968681, 2130968960, 2130969639, 2130969647};
        // Nine values, then two lines of eight, give 25, at indexes 0 to 24.
        ATTRS_y5 = new int[]{
                16842766, 16842788, 16843078, 16843486, 16843487, 2130969171, 2130969172, 2130969258, 2130969259,
                2130969456, 2130969834, 2130969835, 2130969839, 2130969840, 2130969841, 2130969845, 2130969846,
                2130969847, 2130969851, 2130969852, 2130969853, 2130969886, 2130969887, 2130969888, 2130969893};
        ATTRS_z5 = new int[]{
                2130969672, 2130969673, 2130969674};
        ATTRS_A5 = new int[]{
                16843039, 2130968613, 2130968632, 2130968655, 2130968658, 2130968659, 2130969042, 2130969423,
                2130969639, 2130969647};
        ATTRS_L5 = new int[]{
                16842930, 16843126, 16843131, 16843362, 2130969571};
        ATTRS_M5 = new int[]{
                16842960, 2130968940};
        ATTRS_N5 = new int[]{
                16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        ATTRS_O5 = new int[]{
                16843161};
        ATTRS_P5 = new int[]{
                2130969002};
        ATTRS_Q5 = new int[]{
                16843044, 16843045, 16843074, 2130969658, 2130969683, 2130969729, 2130969730, 2130969732,
                2130969842, 2130969843, 2130969844, 2130969885, 2130969895, 2130969896};
        ATTRS_R5 = new int[]{
                2130969911};
        ATTRS_S5 = new int[]{
                16842754, 16842994, 16843087};
        // Holds 27 values in a nearly consecutive run from 2130969733. Because 2130969755 and
        // 2130969758 are not listed, an index cannot be found by subtracting the first value:
        // 2130969756 minus 2130969733 is 23, yet that value sits at index 22.
        ATTRS_T5 = new int[]{
                2130969733, 2130969734, 2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740,
                2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969748,
                2130969749, 2130969750, 2130969751, 2130969752, 2130969753, 2130969754, 2130969756, 2130969757,
                2130969759, 2130969760, 2130969761};
        ATTRS_U5 = new int[]{
                16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130969148, 2130969158, 2130969767, 2130969822};
        ATTRS_i6 = new int[]{
                2130969817};
        // Nine values on the first line, eight on each of the next seven and seven on the last
        // give 72, at indexes 0 to 71, just enough for the largest ID_ value, 71.
        ATTRS_k6 = new int[]{
                16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968702, 2130968703,
                2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711,
                2130968712, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130969048,
                2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969061,
                2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969068, 2130969069, 2130969073,
                2130969175, 2130969176, 2130969177, 2130969178, 2130969184, 2130969185, 2130969186, 2130969187,
                2130969545, 2130969546, 2130969547, 2130969548, 2130969549, 2130969559, 2130969560, 2130969561,
                2130969573, 2130969574, 2130969575, 2130969639, 2130969647, 2130969693, 2130969694, 2130969695,
                2130969696, 2130969697, 2130969698, 2130969699, 2130969725, 2130969726, 2130969727};
        ATTRS_D7 = new int[]{
                16842804, 2130969056, 2130969057};
        // Eight values on each of three lines plus six on the last give 30, so indexes run from 0
        // to 29.
        ATTRS_H7 = new int[]{
                16842927, 16843072, 2130968720, 2130968859, 2130968860, 2130968943, 2130968944, 2130968945,
                2130968946, 2130968947, 2130968948, 2130969369, 2130969371, 2130969424, 2130969448, 2130969512,
                2130969513, 2130969571, 2130969720, 2130969722, 2130969723, 2130969857, 2130969861, 2130969862,
                2130969863, 2130969864, 2130969865, 2130969866, 2130969868, 2130969869};
        ATTRS_I7 = new int[]{
                16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968658};
        // Matches ATTRS_X1 shifted by one for its first eleven values, since it starts at 16843552
        // where ATTRS_X1 starts at 16843551: index 10 here and index 11 there both hold 16843840.
        // Its last value, 2130969897, is index 11 here but index 16 in ATTRS_X1.
        ATTRS_J7 = new int[]{
                16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840, 2130969897};
        ATTRS_K7 = new int[]{
                16842960, 2130968648, 2130968936, 2130968937, 2130969037, 2130969266, 2130969501, 2130969550,
                2130969691, 2130969898, 2130969900};
        // Its first value, 2130968940, is the second value of ATTRS_M5, so that number is index 0
        // here and index 1 there.
        ATTRS_L7 = new int[]{
                2130968940, 2130969597, 2130969598, 2130969599, 2130969600};
        ATTRS_M7 = new int[]{
                16842752, 16842970, 2130969536, 2130969539, 2130969832};
        ATTRS_N7 = new int[]{
                16842964, 2130968658, 2130968659};
        // Its single value, 16842948, is the first value of ATTRS_f1, ATTRS_g1, ATTRS_i1, ATTRS_c2
        // and ATTRS_Z4 and the second value of ATTRS_d2, so index 0 here matches index 0 in those
        // five arrays but index 1 in ATTRS_d2.
        ATTRS_O7 = new int[]{
                16842948};
        // Three values; the first, 16842960, also opens ATTRS_M5 and ATTRS_K7, and the second,
        // 16842994, is the first value of ATTRS_g and the second of ATTRS_S5.
        ATTRS_P7 = new int[]{
                16842960, 16842994, 16842995};
    }
}
