/*
 * Provides a fixed table of int constants and int arrays that other code reads through static
 * references. Nothing shown here computes a value or changes state after the class is initialized.
 * The scalar constants are compile-time values, and callers copy them into their own compiled
 * code. The arrays are built once, by the single static initializer, when the class is first
 * initialized. Every caller then shares that one instance of each array. Many constants repeat a
 * value and several arrays repeat or overlap each other's entries, so neither a value nor an
 * array's contents identifies a single name.
 */
package app.resources;

/**
 * Declared abstract with no constructor written, so it gets the implicit one. A direct new
 * ResourceIds() will not compile, but a subclass can still be declared and inherits every static
 * member unchanged.
 */
public abstract class ResourceIds {
    /**
     * Each static final int here has a constant initializer, which makes it a compile-time
     * constant. Other classes compile the number itself into their bytecode, so a changed value
     * reaches them only when they are recompiled. Reading one of these fields also never triggers
     * the static initializer below.
     */
    public static final int A0 = 15;
    public static final int A1 = 39;
    /**
     * A2 and A4 both hold 0, and many more constants below share a value. Code that looks up a
     * name from a number therefore cannot get a unique answer, and a switch over two equal
     * constants would not compile.
     */
    public static final int A2 = 0;
    public static final int A3 = 12;
    public static final int A4 = 0;
    /**
     * A5 and A7 are both 22. The 5-series and 7-series keep matching through B, C, D and E (23 to
     * 26). That pairing stops at G, where G5 is 28 but G7 is 0.
     */
    public static final int A5 = 22;
    public static final int A6 = 3;
    public static final int A7 = 22;
    /**
     * A8 is 30, one more than z8 (29). The run that starts at a8 = 4 therefore continues through
     * the uppercase 8-series up to Z8 = 55.
     */
    public static final int A8 = 30;
    public static final int B0 = 16;
    public static final int B1 = 40;
    public static final int B3 = 13;
    public static final int B4 = 1;
    public static final int B5 = 23;
    public static final int B6 = 4;
    public static final int B7 = 23;
    public static final int B8 = 31;
    public static final int C0 = 17;
    public static final int C1 = 41;
    public static final int C3 = 14;
    public static final int C5 = 24;
    public static final int C6 = 5;
    public static final int C7 = 24;
    public static final int C8 = 32;
    public static final int D0 = 18;
    public static final int D3 = 15;
    public static final int D5 = 25;
    public static final int D6 = 6;
    public static final int D7 = 25;
    public static final int D8 = 33;
    public static final int E0 = 19;
    public static final int E3 = 16;
    public static final int E4 = 0;
    public static final int E5 = 26;
    public static final int E7 = 26;
    public static final int E8 = 34;
    public static final int F0 = 20;
    public static final int F2 = 0;
    public static final int F3 = 19;
    public static final int F4 = 1;
    public static final int F5 = 27;
    public static final int F8 = 35;
    /**
     * G through Z hold 0 to 19 in alphabetical order. The run goes on at a0 = 20 through g0 = 26,
     * so those letters form one unbroken sequence from 0 to 26.
     */
    public static final int G = 0;
    /**
     * A0 through G0 run from 15 to 21, but H0 jumps to 23. No constant of this series takes 22,
     * although c0 and several others elsewhere hold 22.
     */
    public static final int G0 = 21;
    public static final int G1 = 0;
    public static final int G2 = 1;
    public static final int G3 = 20;
    public static final int G4 = 2;
    public static final int G5 = 28;
    public static final int G7 = 0;
    public static final int G8 = 36;
    public static final int H = 1;
    public static final int H0 = 23;
    public static final int H1 = 1;
    public static final int H2 = 2;
    public static final int H3 = 21;
    public static final int H5 = 31;
    public static final int H6 = 0;
    public static final int H7 = 1;
    public static final int H8 = 37;
    public static final int I = 2;
    public static final int I4 = 0;
    public static final int I5 = 32;
    public static final int I6 = 1;
    public static final int I7 = 2;
    public static final int I8 = 38;
    public static final int J = 3;
    public static final int J1 = 0;
    public static final int J3 = 0;
    public static final int J4 = 1;
    public static final int J5 = 33;
    public static final int J6 = 2;
    public static final int J7 = 3;
    public static final int J8 = 39;
    public static final int K = 4;
    public static final int K1 = 1;
    public static final int K3 = 1;
    public static final int K4 = 2;
    public static final int K5 = 34;
    public static final int K6 = 3;
    public static final int K7 = 4;
    public static final int K8 = 40;
    public static final int L = 5;
    public static final int L1 = 2;
    public static final int L3 = 2;
    public static final int L5 = 35;
    public static final int L6 = 4;
    public static final int L7 = 5;
    public static final int L8 = 41;
    public static final int M = 6;
    /**
     * M0 and P0 are both 0 and Q0 is 1, then R0 jumps to 3. The series climbs by one through Z0 =
     * 11 and continues at a1 = 12, so no 0-series constant takes 2.
     */
    public static final int M0 = 0;
    public static final int M3 = 3;
    public static final int M6 = 5;
    public static final int M7 = 6;
    public static final int M8 = 42;
    public static final int N = 7;
    public static final int N4 = 0;
    public static final int N6 = 6;
    public static final int N7 = 7;
    public static final int N8 = 43;
    public static final int O = 8;
    public static final int O3 = 1;
    public static final int O4 = 1;
    public static final int O6 = 7;
    public static final int O7 = 8;
    public static final int O8 = 44;
    public static final int P = 9;
    public static final int P0 = 0;
    public static final int P3 = 2;
    public static final int P4 = 2;
    public static final int P6 = 8;
    public static final int P7 = 9;
    public static final int P8 = 45;
    public static final int Q = 10;
    public static final int Q0 = 1;
    public static final int Q3 = 3;
    public static final int Q4 = 3;
    public static final int Q6 = 9;
    public static final int Q7 = 10;
    public static final int Q8 = 46;
    public static final int R = 11;
    public static final int R0 = 3;
    public static final int R3 = 4;
    public static final int R4 = 4;
    public static final int R7 = 12;
    public static final int R8 = 47;
    public static final int S = 12;
    public static final int S0 = 4;
    public static final int S3 = 5;
    public static final int S5 = 0;
    public static final int S7 = 14;
    public static final int S8 = 48;
    public static final int T = 13;
    public static final int T0 = 5;
    public static final int T3 = 7;
    public static final int T8 = 49;
    public static final int U = 14;
    public static final int U0 = 6;
    public static final int U3 = 8;
    public static final int U7 = 0;
    public static final int U8 = 50;
    public static final int V = 15;
    public static final int V0 = 7;
    public static final int V3 = 9;
    public static final int V8 = 51;
    public static final int W = 16;
    public static final int W0 = 8;
    public static final int W3 = 10;
    public static final int W5 = 0;
    public static final int W7 = 0;
    public static final int W8 = 52;
    public static final int X = 17;
    public static final int X0 = 9;
    public static final int X7 = 1;
    public static final int X8 = 53;
    public static final int Y = 18;
    public static final int Y0 = 10;
    public static final int Y3 = 0;
    public static final int Y5 = 0;
    public static final int Y6 = 0;
    public static final int Y7 = 2;
    public static final int Y8 = 54;
    public static final int Z = 19;
    public static final int Z0 = 11;
    public static final int Z2 = 0;
    public static final int Z3 = 1;
    public static final int Z7 = 3;
    public static final int Z8 = 55;
    public static final int a0 = 20;
    public static final int a1 = 12;
    public static final int a2 = 0;
    public static final int a3 = 1;
    public static final int a4 = 2;
    public static final int a6 = 0;
    public static final int a7 = 0;
    /**
     * a8 = 4 starts a run of one per letter through z8 = 29, A8 to Z8 (30 to 55), and a9 to f9 (56
     * to 61).
     */
    public static final int a8 = 4;
    /**
     * a9 = 56 follows Z8 = 55 directly. The run continues by one per letter up to f9 = 61.
     */
    public static final int a9 = 56;
    public static final int b0 = 21;
    public static final int b1 = 13;
    public static final int b2 = 2;
    public static final int b3 = 2;
    public static final int b4 = 3;
    public static final int b7 = 1;
    public static final int b8 = 5;
    public static final int b9 = 57;
    public static final int c0 = 22;
    public static final int c1 = 14;
    public static final int c2 = 3;
    public static final int c3 = 3;
    public static final int c4 = 4;
    public static final int c7 = 2;
    public static final int c8 = 6;
    public static final int c9 = 58;
    public static final int d0 = 23;
    public static final int d1 = 15;
    public static final int d2 = 4;
    public static final int d3 = 4;
    public static final int d4 = 5;
    public static final int d8 = 7;
    public static final int d9 = 59;
    public static final int e0 = 24;
    public static final int e1 = 16;
    public static final int e2 = 5;
    public static final int e4 = 6;
    public static final int e6 = 0;
    public static final int e7 = 0;
    public static final int e8 = 8;
    public static final int e9 = 60;
    public static final int f0 = 25;
    public static final int f1 = 17;
    public static final int f2 = 6;
    public static final int f4 = 7;
    public static final int f5 = 1;
    public static final int f6 = 1;
    public static final int f7 = 1;
    public static final int f8 = 9;
    public static final int f9 = 61;
    public static final int g0 = 26;
    public static final int g1 = 18;
    public static final int g3 = 0;
    public static final int g4 = 8;
    public static final int g5 = 2;
    public static final int g6 = 2;
    public static final int g7 = 2;
    public static final int g8 = 10;
    /**
     * g9 jumps to 64 after f9 = 61, so 62 and 63 are skipped. From here the series climbs by one
     * again up to p9 = 73.
     */
    public static final int g9 = 64;
    public static final int h1 = 19;
    public static final int h2 = 0;
    public static final int h3 = 1;
    public static final int h4 = 9;
    public static final int h5 = 3;
    public static final int h6 = 3;
    public static final int h7 = 3;
    public static final int h8 = 11;
    public static final int h9 = 65;
    public static final int i1 = 20;
    public static final int i2 = 1;
    public static final int i3 = 2;
    public static final int i5 = 4;
    public static final int i6 = 4;
    public static final int i7 = 4;
    public static final int i8 = 12;
    public static final int i9 = 66;
    public static final int j1 = 21;
    public static final int j3 = 3;
    public static final int j5 = 5;
    public static final int j6 = 5;
    public static final int j7 = 5;
    public static final int j8 = 13;
    public static final int j9 = 67;
    public static final int k1 = 22;
    public static final int k2 = 0;
    public static final int k3 = 4;
    public static final int k4 = 0;
    public static final int k5 = 6;
    public static final int k6 = 6;
    public static final int k7 = 6;
    public static final int k8 = 14;
    public static final int k9 = 68;
    /**
     * l through t hold 0 to 8, one per letter. w, x and y restart at 0, 1 and 2, so a
     * single-letter name does not fix its value's position.
     */
    public static final int l = 0;
    public static final int l0 = 0;
    public static final int l1 = 23;
    public static final int l2 = 1;
    public static final int l3 = 5;
    public static final int l4 = 1;
    public static final int l5 = 7;
    public static final int l6 = 7;
    public static final int l7 = 7;
    public static final int l8 = 15;
    public static final int l9 = 69;
    public static final int m = 1;
    public static final int m0 = 1;
    public static final int m1 = 24;
    public static final int m2 = 2;
    public static final int m3 = 6;
    public static final int m4 = 2;
    public static final int m5 = 8;
    public static final int m6 = 8;
    public static final int m7 = 8;
    public static final int m8 = 16;
    public static final int m9 = 70;
    public static final int n = 2;
    public static final int n0 = 2;
    public static final int n1 = 25;
    public static final int n2 = 3;
    public static final int n4 = 3;
    public static final int n5 = 9;
    public static final int n6 = 9;
    public static final int n7 = 9;
    public static final int n8 = 17;
    public static final int n9 = 71;
    public static final int o = 3;
    public static final int o0 = 3;
    public static final int o1 = 26;
    public static final int o2 = 4;
    public static final int o3 = 0;
    public static final int o4 = 4;
    public static final int o5 = 10;
    public static final int o7 = 10;
    public static final int o8 = 18;
    public static final int o9 = 72;
    public static final int p = 4;
    public static final int p0 = 4;
    public static final int p1 = 27;
    public static final int p2 = 5;
    public static final int p3 = 1;
    public static final int p4 = 6;
    public static final int p5 = 11;
    public static final int p6 = 0;
    public static final int p7 = 11;
    public static final int p8 = 19;
    public static final int p9 = 73;
    public static final int q = 5;
    public static final int q0 = 5;
    public static final int q1 = 28;
    public static final int q2 = 6;
    public static final int q3 = 2;
    public static final int q4 = 7;
    public static final int q5 = 12;
    public static final int q6 = 1;
    public static final int q7 = 12;
    public static final int q8 = 20;
    public static final int r = 6;
    public static final int r0 = 6;
    public static final int r1 = 29;
    public static final int r2 = 7;
    public static final int r3 = 3;
    public static final int r4 = 8;
    public static final int r5 = 13;
    public static final int r6 = 2;
    public static final int r7 = 13;
    public static final int r8 = 21;
    /**
     * r9, s9 and t9 take 0, 1 and 2, and the 8-series resumes at a8 = 4. Across the 8- and
     * 9-series together, no constant holds 3, 62 or 63.
     */
    public static final int r9 = 0;
    public static final int s = 7;
    public static final int s0 = 7;
    public static final int s1 = 30;
    public static final int s2 = 8;
    public static final int s3 = 4;
    public static final int s4 = 9;
    public static final int s5 = 14;
    public static final int s6 = 3;
    public static final int s7 = 14;
    public static final int s8 = 22;
    public static final int s9 = 1;
    public static final int t = 8;
    public static final int t0 = 8;
    public static final int t1 = 31;
    public static final int t2 = 9;
    public static final int t3 = 5;
    public static final int t4 = 10;
    public static final int t5 = 15;
    public static final int t6 = 4;
    public static final int t7 = 15;
    public static final int t8 = 23;
    public static final int t9 = 2;
    public static final int u0 = 9;
    public static final int u1 = 32;
    public static final int u2 = 10;
    public static final int u3 = 6;
    public static final int u5 = 16;
    public static final int u6 = 5;
    public static final int u7 = 16;
    public static final int u8 = 24;
    public static final int v0 = 10;
    public static final int v1 = 33;
    public static final int v2 = 11;
    public static final int v3 = 7;
    public static final int v5 = 17;
    public static final int v6 = 6;
    public static final int v7 = 17;
    public static final int v8 = 25;
    /**
     * w restarts at 0 although v0 is 10 and v8 is 25. Neighbouring names do not imply neighbouring
     * values anywhere in this table.
     */
    public static final int w = 0;
    public static final int w0 = 11;
    public static final int w1 = 34;
    public static final int w2 = 12;
    public static final int w3 = 8;
    public static final int w5 = 18;
    public static final int w6 = 9;
    public static final int w7 = 18;
    public static final int w8 = 26;
    public static final int x = 1;
    public static final int x0 = 12;
    public static final int x1 = 35;
    public static final int x2 = 15;
    public static final int x3 = 9;
    public static final int x4 = 0;
    public static final int x5 = 19;
    public static final int x6 = 10;
    public static final int x7 = 19;
    public static final int x8 = 27;
    public static final int y = 2;
    public static final int y0 = 13;
    public static final int y1 = 36;
    public static final int y2 = 16;
    public static final int y3 = 10;
    public static final int y4 = 1;
    public static final int y5 = 20;
    public static final int y7 = 20;
    public static final int y8 = 28;
    public static final int z0 = 14;
    public static final int z1 = 37;
    public static final int z3 = 11;
    public static final int z5 = 21;
    public static final int z6 = 2;
    public static final int z7 = 21;
    public static final int z8 = 29;
    /**
     * These array fields are final with no initializer, so Java requires the static block to
     * assign each exactly once; adding a field without an assignment there is a compile error.
     * final fixes only the reference. Any element write made through one of these arrays is seen
     * by every reader, because all of them share the single instance.
     */
    public static final int[] a;
    public static final int[] b;
    public static final int[] c;
    public static final int[] d;
    public static final int[] e;
    public static final int[] f;
    public static final int[] g;
    public static final int[] h;
    public static final int[] i;
    public static final int[] j;
    public static final int[] k;
    public static final int[] u;
    public static final int[] v;
    public static final int[] z;
    public static final int[] A;
    public static final int[] B;
    public static final int[] C;
    public static final int[] D;
    public static final int[] E;
    public static final int[] F;
    /**
     * Unlike the int constants, reading any of these array fields triggers class initialization if
     * it has not happened yet. That runs the whole static block and builds every array at once.
     */
    public static final int[] h0;
    public static final int[] i0;
    public static final int[] j0;
    public static final int[] k0;
    public static final int[] I0;
    public static final int[] J0;
    public static final int[] K0;
    public static final int[] L0;
    public static final int[] N0;
    public static final int[] O0;
    public static final int[] D1;
    public static final int[] E1;
    public static final int[] F1;
    public static final int[] I1;
    public static final int[] M1;
    public static final int[] N1;
    public static final int[] O1;
    public static final int[] P1;
    public static final int[] Q1;
    public static final int[] R1;
    public static final int[] S1;
    public static final int[] T1;
    public static final int[] U1;
    public static final int[] V1;
    public static final int[] W1;
    public static final int[] X1;
    public static final int[] Y1;
    public static final int[] Z1;
    public static final int[] g2;
    public static final int[] j2;
    public static final int[] z2;
    public static final int[] B2;
    public static final int[] C2;
    public static final int[] D2;
    public static final int[] E2;
    public static final int[] I2;
    public static final int[] J2;
    public static final int[] K2;
    public static final int[] L2;
    public static final int[] M2;
    public static final int[] N2;
    public static final int[] O2;
    public static final int[] P2;
    public static final int[] Q2;
    public static final int[] R2;
    public static final int[] S2;
    public static final int[] T2;
    public static final int[] U2;
    public static final int[] V2;
    public static final int[] W2;
    public static final int[] X2;
    public static final int[] Y2;
    public static final int[] e3;
    public static final int[] f3;
    public static final int[] n3;
    public static final int[] I3;
    public static final int[] N3;
    public static final int[] X3;
    public static final int[] i4;
    public static final int[] j4;
    public static final int[] u4;
    public static final int[] v4;
    public static final int[] w4;
    public static final int[] z4;
    public static final int[] C4;
    public static final int[] D4;
    public static final int[] H4;
    public static final int[] L4;
    public static final int[] M4;
    public static final int[] S4;
    public static final int[] T4;
    public static final int[] U4;
    public static final int[] V4;
    public static final int[] W4;
    public static final int[] X4;
    public static final int[] Y4;
    public static final int[] Z4;
    public static final int[] a5;
    public static final int[] b5;
    public static final int[] c5;
    public static final int[] d5;
    public static final int[] e5;
    public static final int[] M5;
    public static final int[] N5;
    public static final int[] O5;
    public static final int[] P5;
    public static final int[] Q5;
    public static final int[] R5;
    public static final int[] T5;
    public static final int[] U5;
    public static final int[] V5;
    public static final int[] X5;
    public static final int[] Z5;
    public static final int[] b6;
    public static final int[] c6;
    public static final int[] d6;
    public static final int[] o6;
    public static final int[] y6;
    public static final int[] E6;
    public static final int[] F6;
    public static final int[] G6;
    public static final int[] R6;
    public static final int[] S6;
    public static final int[] T6;
    public static final int[] U6;
    public static final int[] V6;
    public static final int[] W6;
    public static final int[] X6;
    public static final int[] Z6;
    public static final int[] d7;
    public static final int[] F7;
    public static final int[] T7;
    public static final int[] V7;
    /**
     * The 9-series arrays from q9 to C9 are assigned last in the static block. No array
     * initializer reads another field, so reordering these assignments would not change any
     * contents.
     */
    public static final int[] q9;
    public static final int[] u9;
    public static final int[] v9;
    public static final int[] w9;
    public static final int[] x9;
    public static final int[] y9;
    public static final int[] z9;
    public static final int[] A9;
    public static final int[] B9;
    public static final int[] C9;

    static {
        // The static block runs once, at class initialization, and each new int[] creates a
        // separate object even when two arrays list the same numbers. Array a holds 29 entries, so
        // indexes 0 to 28 are valid, and anything else throws ArrayIndexOutOfBoundsException. Its
        // entries 2130968871 to 2130968876 also appear, in the same order, inside u9.
        a = new int[]{2130968646, 2130968653, 2130968654, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875,
                2130968876, 2130968917, 2130968935, 2130968936, 2130968968, 2130969085, 2130969093, 2130969099,
                2130969100, 2130969104, 2130969117, 2130969140, 2130969258, 2130969380, 2130969428, 2130969435,
                2130969436, 2130969541, 2130969545, 2130969668, 2130969682};
        // b holds the single value 16842931, which is also the first entry of V1, V2 and e5, so
        // b[0] is the only valid index.
        b = new int[]{16842931};
        c = new int[]{16843071};
        // d has length zero, so any index throws, and a loop over it runs no iterations. z is
        // created the same way as a separate empty array, so d == z is false.
        d = new int[0];
        e = new int[]{2130968646, 2130968653, 2130968788, 2130969085, 2130969545, 2130969682};
        f = new int[]{2130968995, 2130969124};
        g = new int[]{16842994, 2130968718, 2130968721, 2130969247, 2130969248, 2130969376, 2130969490, 2130969498};
        // h lists the same six numbers in the same order as T6. Arrays.equals(h, T6) is true, but
        // h == T6 is false because each was built by its own new int[].
        h = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // i has two entries. Its second value, 16843161, is also the first entry of j and the only
        // entry of U6.
        i = new int[]{16842960, 16843161};
        j = new int[]{16843161, 16843849, 16843850, 16843851};
        // k holds nine entries, three small numbers followed by six larger ones. Its value
        // 2130968968 recurs in several arrays such as a, Z1 and e5, and stands alone in Y1.
        k = new int[]{16842964, 16843919, 16844096, 2130968968, 2130968996, 2130969236, 2130969237, 2130969238,
                2130969531};
        u = new int[]{2130969522, 2130969523, 2130969527, 2130969528};
        v = new int[]{2130969233, 2130969234, 2130969235};
        z = new int[0];
        // A and B each hold four entries, one smaller value followed by three larger ones. The two
        // arrays share none of their numbers.
        A = new int[]{16843033, 2130969511, 2130969665, 2130969666};
        B = new int[]{16843074, 2130969659, 2130969660, 2130969661};
        // C holds seven entries, four of them consecutive from 16843117 to 16843120. Its first
        // value, 16842804, also opens D, O0, b6, c6, q9 and v9.
        C = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        // D holds 22 entries. It contains all four of F7's final entries (2130969064, 2130969073,
        // 2130969588, 2130969637), with 2130969168 and 2130969240 between them.
        D = new int[]{16842804, 2130968639, 2130968640, 2130968641, 2130968642, 2130968643, 2130968948, 2130968949,
                2130968950, 2130968951, 2130968953, 2130968954, 2130968955, 2130968956, 2130968972, 2130969028,
                2130969064, 2130969073, 2130969168, 2130969240, 2130969588, 2130969637};
        // E is the longest array here, at 127 entries, so valid indexes run from 0 to 126. Its
        // entries mostly climb by one, with gaps such as the step from 2130968608 to 2130968613.
        E = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
                2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
                2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
                2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
                2130968607, 2130968608, 2130968613, 2130968618, 2130968619, 2130968620, 2130968621, 2130968637,
                2130968691, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968723, 2130968724,
                2130968741, 2130968752, 2130968801, 2130968802, 2130968803, 2130968805, 2130968806, 2130968807,
                2130968808, 2130968833, 2130968835, 2130968857, 2130968886, 2130968932, 2130968933, 2130968934,
                2130968938, 2130968943, 2130968961, 2130968962, 2130968965, 2130968966, 2130968967, 2130969099,
                2130969115, 2130969243, 2130969244, 2130969245, 2130969246, 2130969249, 2130969250, 2130969251,
                2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969406, 2130969407,
                2130969408, 2130969427, 2130969429, 2130969440, 2130969442, 2130969443, 2130969444, 2130969463,
                2130969464, 2130969465, 2130969466, 2130969508, 2130969509, 2130969553, 2130969611, 2130969613,
                2130969614, 2130969615, 2130969617, 2130969618, 2130969619, 2130969620, 2130969626, 2130969627,
                2130969685, 2130969686, 2130969688, 2130969689, 2130969725, 2130969734, 2130969735, 2130969736,
                2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969743};
        // F holds 27 entries. Most of them climb by one from 2130968657 to 2130968673, with
        // 2130968662 missing.
        F = new int[]{2130968636, 2130968647, 2130968657, 2130968658, 2130968659, 2130968660, 2130968661, 2130968663,
                2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671,
                2130968672, 2130968673, 2130969101, 2130969102, 2130969167, 2130969316, 2130969320, 2130969386,
                2130969388, 2130969723, 2130969724};
        // h0 holds ten entries, beginning with 16843065. It ends with 2130969697, 2130969700 and
        // 2130969707, and E6 also contains 2130969697.
        h0 = new int[]{16843065, 2130969090, 2130969118, 2130969123, 2130969328, 2130969482, 2130969484, 2130969697,
                2130969700, 2130969707};
        // i0 holds 17 entries, including seven consecutive values from 2130969014 to 2130969020.
        // It ends with 2130969398, 2130969400, 2130969401 and 2130969450.
        i0 = new int[]{2130968617, 2130968655, 2130968968, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018,
                2130969019, 2130969020, 2130969094, 2130969325, 2130969379, 2130969398, 2130969400, 2130969401,
                2130969450};
        // j0 holds five entries. Its last two, 2130969469 and 2130969477, form the pair that makes
        // up all of z4 and that recurs across many other arrays.
        j0 = new int[]{16843072, 2130968863, 2130969134, 2130969469, 2130969477};
        // k0 holds 24 entries. Its first five match y6's first five exactly, and seven of N2's
        // eight entries also appear in k0; the exception is 2130969403.
        k0 = new int[]{16843039, 16843040, 16843840, 2130968655, 2130968680, 2130968681, 2130968682, 2130968683,
                2130968684, 2130968686, 2130968687, 2130968688, 2130968689, 2130969080, 2130969263, 2130969264,
                2130969265, 2130969398, 2130969400, 2130969401, 2130969405, 2130969469, 2130969477, 2130969481};
        // I0 holds one entry, so I0[0] is its only valid index.
        I0 = new int[]{2130968622};
        J0 = new int[]{2130969439, 2130969480};
        // K0 holds 13 entries. Its values 2130968877, 878, 880, 881 and 883 also appear in o6,
        // which fills in 2130968879 and 2130968882 between them.
        K0 = new int[]{16843071, 16843072, 2130968727, 2130968728, 2130968729, 2130968731, 2130968732, 2130968733,
                2130968877, 2130968878, 2130968880, 2130968881, 2130968883};
        L0 = new int[]{2130968735};
        // N0 holds four entries: one small value and then three consecutive ones, 2130968738 to
        // 2130968740.
        N0 = new int[]{16843016, 2130968738, 2130968739, 2130968740};
        // O0 holds 42 entries, seven small values followed by 35 larger ones. Its tail includes
        // the common pair 2130969469 and 2130969477.
        O0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968744, 2130968745,
                2130968749, 2130968750, 2130968753, 2130968754, 2130968755, 2130968757, 2130968758, 2130968759,
                2130968760, 2130968761, 2130968762, 2130968763, 2130968768, 2130968769, 2130968770, 2130968772,
                2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968984,
                2130969091, 2130969105, 2130969109, 2130969452, 2130969469, 2130969477, 2130969487, 2130969628,
                2130969638};
        // D1 holds seven entries. It shares 2130969467 and 2130969500 with I3, and 2130969499 with
        // D1's own neighbour value 2130969500.
        D1 = new int[]{2130968743, 2130968764, 2130968765, 2130968766, 2130969467, 2130969499, 2130969500};
        E1 = new int[]{2130969119, 2130969121, 2130969122};
        // F1 holds just two entries, 2130968777 and 2130968780, and E1 above holds three.
        F1 = new int[]{2130968777, 2130968780};
        // I1 holds three entries. Its middle value, 2130969294, is the only entry of R5.
        I1 = new int[]{2130968778, 2130969294, 2130969468};
        // M1 holds 24 entries, including eight consecutive values from 2130968998 to 2130969005.
        M1 = new int[]{2130968792, 2130968793, 2130968794, 2130968884, 2130968998, 2130968999, 2130969000, 2130969001,
                2130969002, 2130969003, 2130969004, 2130969005, 2130969013, 2130969075, 2130969319, 2130969457,
                2130969459, 2130969532, 2130969668, 2130969670, 2130969671, 2130969678, 2130969681, 2130969684};
        N1 = new int[]{2130969177, 2130969178};
        O1 = new int[]{16843173, 16843551, 16844359, 2130968623, 2130969163};
        // P1 holds four entries. Three of them (16843015, 2130968715 and 2130968725) also appear
        // in j4, but 2130968726 does not.
        P1 = new int[]{16843015, 2130968715, 2130968725, 2130968726};
        // Q1 shares most of its long list with T1 and R1. T1 adds 16843189, 16843190 and
        // 2130968931 and drops Q1's final 2130969726, so an index into one does not point to the
        // same value in the other.
        Q1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
                16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968628, 2130968675,
                2130968676, 2130968677, 2130968737, 2130968867, 2130968947, 2130969044, 2130969045, 2130969046,
                2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054,
                2130969055, 2130969056, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969179,
                2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187,
                2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195,
                2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203,
                2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211,
                2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219,
                2130969220, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228,
                2130969229, 2130969370, 2130969371, 2130969414, 2130969421, 2130969711, 2130969713, 2130969726};
        // R1 has the same long run from 2130969179 to 2130969229 as Q1 and T1, but its leading
        // small values differ, such as 16842965 to 16842969. It ends with 2130969232, which is not
        // in Q1.
        R1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
                16843071, 16843072, 16843699, 16843700, 16843840, 2130968675, 2130968676, 2130968677, 2130968737,
                2130968864, 2130968867, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049,
                2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969058,
                2130969059, 2130969060, 2130969061, 2130969062, 2130969171, 2130969179, 2130969180, 2130969181,
                2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189,
                2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197,
                2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205,
                2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213,
                2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969222,
                2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969232};
        S1 = new int[]{2130968869, 2130969425};
        // T1 differs from Q1 by three inserted values. Every position after the first insertion,
        // 16843189, is shifted relative to Q1.
        T1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
                16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
                16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
                2130968628, 2130968675, 2130968676, 2130968677, 2130968737, 2130968867, 2130968931, 2130968947,
                2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051,
                2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969058, 2130969059, 2130969060,
                2130969061, 2130969062, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184,
                2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192,
                2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200,
                2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208,
                2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216,
                2130969217, 2130969218, 2130969219, 2130969220, 2130969222, 2130969223, 2130969224, 2130969225,
                2130969226, 2130969227, 2130969228, 2130969229, 2130969370, 2130969371, 2130969414, 2130969421,
                2130969711, 2130969713};
        U1 = new int[]{2130969162, 2130969530};
        // V1 holds seven entries and opens with b's single value 16842931. Its last two,
        // 2130969230 and 2130969231, are consecutive.
        V1 = new int[]{16842931, 2130969174, 2130969175, 2130969176, 2130969221, 2130969230, 2130969231};
        // W1 holds nine entries, with 2130968911 to 2130968916 consecutive and 2130968917 skipped
        // before 2130968918.
        W1 = new int[]{2130968635, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915, 2130968916, 2130968918,
                2130968919};
        X1 = new int[]{2130968633, 2130968634, 2130968674, 2130968800, 2130968952, 2130969079, 2130969507, 2130969640};
        // Y1 holds only 2130968968, the value that also appears inside a, k, i0, Z1, j2, n3, c5,
        // e5, b6 and G6.
        Y1 = new int[]{2130968968};
        Z1 = new int[]{2130968791, 2130968968, 2130969006, 2130969007, 2130969091, 2130969487, 2130969491};
        // g2 holds two consecutive values. z2 below holds only the first of them, 2130968678.
        g2 = new int[]{2130968678, 2130968679};
        // j2 holds 17 entries, opening with 16842766, which also opens I3, S4, E6 and V7.
        j2 = new int[]{16842766, 2130968655, 2130968656, 2130968690, 2130968968, 2130968984, 2130969021, 2130969022,
                2130969091, 2130969103, 2130969318, 2130969434, 2130969452, 2130969469, 2130969477, 2130969487,
                2130969719};
        z2 = new int[]{2130968678};
        B2 = new int[]{2130969151, 2130969241};
        // C2 holds seven consecutive values from 2130969065 to 2130969071, with no gaps.
        C2 = new int[]{2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071};
        // D2 holds ten entries: five small values and then five larger ones.
        D2 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969063, 2130969072, 2130969073, 2130969074,
                2130969718};
        E2 = new int[]{16843017, 16843264, 2130969077};
        // I2 holds three entries. J2 below is the same list without its middle value 16842960, so
        // index 1 maps to different numbers in the two arrays.
        I2 = new int[]{16842755, 16842960, 16842961};
        J2 = new int[]{16842755, 16842961};
        // K2 holds twelve entries, all of them in the smaller numeric range, ending with four
        // consecutive values from 16844048 to 16844051.
        K2 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        L2 = new int[]{16843173, 16844052};
        // M2 holds nine entries, including three consecutive values from 2130969453 to 2130969455.
        M2 = new int[]{2130968625, 2130968709, 2130968885, 2130968906, 2130969396, 2130969453, 2130969454, 2130969455,
                2130969728};
        // N2 holds eight entries, and seven of them appear in k0.
        N2 = new int[]{2130969263, 2130969264, 2130969265, 2130969398, 2130969400, 2130969401, 2130969403, 2130969405};
        // O2 holds 18 entries. Its entries at indexes 1 to 11 equal the whole of w9 in the same
        // order.
        O2 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
                16843560, 16843770, 16843840, 2130968910, 2130969078, 2130969370, 2130969372, 2130969711, 2130969713};
        // P2 and R2 each hold 20 entries and match in their first 16. P2 ends with 2130969730 to
        // 2130969733, while R2 ends one lower, 2130969729 to 2130969732.
        P2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130968910, 2130969078, 2130969370, 2130969372, 2130969711, 2130969713, 2130969730,
                2130969731, 2130969732, 2130969733};
        // Q2 holds twelve entries, including four consecutive values from 2130969416 to
        // 2130969419.
        Q2 = new int[]{2130968910, 2130968947, 2130969078, 2130969160, 2130969372, 2130969414, 2130969416, 2130969417,
                2130969418, 2130969419, 2130969501, 2130969711};
        R2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
                16843840, 2130968910, 2130969078, 2130969370, 2130969372, 2130969711, 2130969713, 2130969729,
                2130969730, 2130969731, 2130969732};
        // S2 holds ten entries, ending with three consecutive values from 2130969715 to
        // 2130969717.
        S2 = new int[]{2130969078, 2130969372, 2130969373, 2130969374, 2130969389, 2130969391, 2130969392, 2130969715,
                2130969716, 2130969717};
        // T2 repeats much of the long 2130969179 to 2130969229 run seen in Q1, but it omits
        // 2130969210. Its last four values are 2130969317, 2130969322, 2130969327 and 2130969331.
        T2 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
                2130968675, 2130968676, 2130968677, 2130968737, 2130968867, 2130969179, 2130969180, 2130969181,
                2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189,
                2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197,
                2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205,
                2130969206, 2130969207, 2130969208, 2130969209, 2130969211, 2130969212, 2130969213, 2130969214,
                2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969222, 2130969223,
                2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969317, 2130969322,
                2130969327, 2130969331};
        // U2 holds nine entries, including three consecutive values from 16843046 to 16843048.
        U2 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968936, 2130968941, 2130969323, 2130969485};
        // V2 holds four entries and opens with b's single value 16842931.
        V2 = new int[]{16842931, 16842996, 16842997, 16843137};
        W2 = new int[]{2130969116, 2130969120, 2130969706};
        X2 = new int[]{16843436, 16843437};
        // Y2 holds five entries. The first four are consecutive, from 2130968648 to 2130968651.
        Y2 = new int[]{2130968648, 2130968649, 2130968650, 2130968651, 2130968655};
        // e3 holds six consecutive values from 2130969266 to 2130969271.
        e3 = new int[]{2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271};
        f3 = new int[]{16843296, 16843916, 2130968960, 2130969494, 2130969495, 2130969496, 2130969497};
        // n3 holds 22 entries. It contains all three of A9's values and X3's first four, 16843191
        // to 16843194.
        n3 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968655, 2130968656, 2130968894,
                2130968968, 2130969104, 2130969106, 2130969107, 2130969108, 2130969110, 2130969111, 2130969452,
                2130969469, 2130969477, 2130969533, 2130969534, 2130969683};
        I3 = new int[]{16842766, 2130968742, 2130969467, 2130969500};
        // N3 holds eleven entries, ending with three consecutive values from 2130969744 to
        // 2130969746.
        N3 = new int[]{16843277, 2130968655, 2130968920, 2130968921, 2130968922, 2130968923, 2130969385, 2130969441,
                2130969744, 2130969745, 2130969746};
        // X3 holds ten entries, and its first four match four consecutive entries of n3.
        X3 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969132, 2130969144, 2130969145, 2130969152,
                2130969153, 2130969158};
        // i4 holds 13 entries, with 2130968746 to 2130968749 consecutive. It ends with the same
        // two values as n3, 2130969533 and 2130969534.
        i4 = new int[]{16843237, 2130968730, 2130968744, 2130968746, 2130968747, 2130968748, 2130968749, 2130969452,
                2130969469, 2130969477, 2130969524, 2130969533, 2130969534};
        // j4 holds eleven entries and contains both entries of w4 as well as X6's single value
        // 2130969721.
        j4 = new int[]{16843015, 2130968715, 2130968717, 2130968719, 2130968720, 2130968725, 2130968736, 2130968751,
                2130968985, 2130968992, 2130969721};
        u4 = new int[]{2130969525, 2130969526};
        v4 = new int[]{2130968937, 2130968939, 2130968940, 2130968942, 2130969169};
        w4 = new int[]{2130968725, 2130969721};
        // z4 is exactly the pair 2130969469 and 2130969477, which recurs inside many arrays here,
        // for example k0, O0, j2 and V7.
        z4 = new int[]{2130969469, 2130969477};
        // C4 holds seven entries: four consecutive values from 2130969644 and three consecutive
        // values from 2130969701.
        C4 = new int[]{2130969644, 2130969645, 2130969646, 2130969647, 2130969701, 2130969702, 2130969703};
        // D4 and H4 each hold three entries and share their last two, 16844159 and 2130969240.
        // They differ only in the first entry.
        D4 = new int[]{16843958, 16844159, 2130969240};
        H4 = new int[]{16842804, 16844159, 2130969240};
        L4 = new int[]{2130968655, 2130968779, 2130969161};
        M4 = new int[]{2130969259, 2130969261, 2130969379, 2130969542, 2130969669};
        // S4 holds six entries. Five of them appear in T4, but its last value, 16843232, does not;
        // T4 has 16843233 instead.
        S4 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        // T4 holds 23 entries, 13 in the smaller range and ten larger ones.
        T4 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968624, 2130968870,
                2130969110, 2130969111, 2130969387, 2130969483, 2130969691};
        // U4 holds nine entries, including six consecutive values from 16843052 to 16843057.
        U4 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969433, 2130969535};
        // V4 holds six consecutive values from 2130969332 to 2130969337.
        V4 = new int[]{2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337};
        W4 = new int[]{2130968628, 2130968947, 2130969369, 2130969371, 2130969414, 2130969711};
        X4 = new int[]{2130969390, 2130969393};
        Y4 = new int[]{2130968631, 2130968907, 2130969171, 2130969338, 2130969370, 2130969488};
        Z4 = new int[]{2130968924, 2130969172};
        // a5 holds three consecutive values from 2130969585 to 2130969587.
        a5 = new int[]{2130969585, 2130969586, 2130969587};
        b5 = new int[]{16843093, 16843097, 16843173, 2130969262, 2130969469};
        // c5 holds 16 entries. It ends with 2130969166 and 2130969324, and e5 also contains
        // 2130969324.
        c5 = new int[]{2130968612, 2130968655, 2130968968, 2130969130, 2130969131, 2130969136, 2130969137, 2130969141,
                2130969142, 2130969143, 2130969155, 2130969156, 2130969157, 2130969158, 2130969166, 2130969324};
        d5 = new int[]{2130969084, 2130969139, 2130969326, 2130969398, 2130969403, 2130969405, 2130969469, 2130969477};
        // e5 holds 36 entries. It opens with b's single value and shares many of c5's values in
        // the range from 2130969131 to 2130969158.
        e5 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968693, 2130968939, 2130968940, 2130968958,
                2130968968, 2130969084, 2130969131, 2130969133, 2130969135, 2130969136, 2130969137, 2130969138,
                2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150,
                2130969154, 2130969156, 2130969158, 2130969159, 2130969324, 2130969469, 2130969477, 2130969536,
                2130969537, 2130969538, 2130969539, 2130969692};
        M5 = new int[]{2130968776, 2130969584};
        // N5 holds twelve entries, ending with three consecutive values from 2130969693 to
        // 2130969695.
        N5 = new int[]{2130968944, 2130968945, 2130968946, 2130969239, 2130969313, 2130969321, 2130969375, 2130969383,
                2130969394, 2130969693, 2130969694, 2130969695};
        // O5 holds three entries. Its first, 16843126, is also the second entry of R6.
        O5 = new int[]{16843126, 16843465, 2130969395};
        P5 = new int[]{2130969521};
        Q5 = new int[]{16842972, 16843551, 2130969210, 2130969370, 2130969726};
        R5 = new int[]{2130969294};
        T5 = new int[]{2130969329, 2130969722};
        U5 = new int[]{2130969397, 2130969404};
        // V5 holds twelve entries, including five consecutive values from 2130969023 to
        // 2130969027.
        V5 = new int[]{16842948, 16842987, 16842993, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027,
                2130969173, 2130969451, 2130969506, 2130969512};
        X5 = new int[]{2130969125};
        Z5 = new int[]{2130968685};
        // b6 holds 13 entries. Its first three values, 16842804, 16843087 and 16843088, also
        // appear in c6.
        b6 = new int[]{16842804, 16843087, 16843088, 2130968655, 2130968925, 2130968927, 2130968968, 2130969076,
                2130969092, 2130969379, 2130969533, 2130969534, 2130969667};
        // c6 holds 29 entries: seven small values and 22 larger ones.
        c6 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968626, 2130968627,
                2130968638, 2130968645, 2130968655, 2130968781, 2130968862, 2130968926, 2130969081, 2130969084,
                2130969092, 2130969112, 2130969170, 2130969437, 2130969438, 2130969460, 2130969461, 2130969462,
                2130969540, 2130969549, 2130969720, 2130969727};
        // d6 holds ten entries, with 2130968894 skipped between 2130968893 and 2130968895.
        d6 = new int[]{2130968889, 2130968890, 2130968891, 2130968892, 2130968893, 2130968895, 2130968896, 2130968897,
                2130968898, 2130968899};
        // o6 holds eleven entries. The first seven are consecutive, from 2130968877 to 2130968883.
        o6 = new int[]{2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968882, 2130968883, 2130969469,
                2130969477, 2130969533, 2130969534};
        // y6 holds eight entries. Its first five match k0's first five exactly.
        y6 = new int[]{16843039, 16843040, 16843840, 2130968655, 2130968680, 2130968888, 2130969469, 2130969477};
        // E6 holds 30 entries, ending with 2130969706, which is also the last value of W2.
        E6 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969082, 2130969083, 2130969164, 2130969165,
                2130969330, 2130969641, 2130969642, 2130969643, 2130969648, 2130969649, 2130969650, 2130969654,
                2130969655, 2130969656, 2130969657, 2130969658, 2130969662, 2130969663, 2130969664, 2130969697,
                2130969698, 2130969699, 2130969704, 2130969705, 2130969706};
        // F6 holds three consecutive values from 2130969503 to 2130969505.
        F6 = new int[]{2130969503, 2130969504, 2130969505};
        G6 = new int[]{16843039, 2130968610, 2130968629, 2130968652, 2130968655, 2130968656, 2130968968, 2130969314,
                2130969469, 2130969477};
        R6 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969428};
        // S6 holds two entries. Its second, 2130968868, is also the first entry of y9.
        S6 = new int[]{16842960, 2130968868};
        T6 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        U6 = new int[]{16843161};
        V6 = new int[]{2130968928};
        // W6 holds 14 entries, including three consecutive values from 2130969651 to 2130969653.
        W6 = new int[]{16843044, 16843045, 16843074, 2130969489, 2130969510, 2130969551, 2130969552, 2130969554,
                2130969651, 2130969652, 2130969653, 2130969696, 2130969708, 2130969709};
        X6 = new int[]{2130969721};
        Z6 = new int[]{16842754, 16842994, 16843087};
        // d7 holds 27 entries that climb by one from 2130969555 to 2130969583. Only 2130969577 and
        // 2130969580 are missing.
        d7 = new int[]{2130969555, 2130969556, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561, 2130969562,
                2130969563, 2130969564, 2130969565, 2130969566, 2130969567, 2130969568, 2130969569, 2130969570,
                2130969571, 2130969572, 2130969573, 2130969574, 2130969575, 2130969576, 2130969578, 2130969579,
                2130969581, 2130969582, 2130969583};
        // F7 holds 16 entries: twelve in the smaller range and four larger ones, all of which also
        // appear in D.
        F7 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130969064, 2130969073, 2130969588, 2130969637};
        T7 = new int[]{2130969632};
        // V7 holds 74 entries, so valid indexes run from 0 to 73. It includes long consecutive
        // stretches such as 2130968698 to 2130968708.
        V7 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968698, 2130968699,
                2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707,
                2130968708, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130968908,
                2130968909, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980,
                2130968981, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968993,
                2130968994, 2130968997, 2130969086, 2130969087, 2130969088, 2130969089, 2130969095, 2130969096,
                2130969097, 2130969098, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969422,
                2130969423, 2130969424, 2130969430, 2130969431, 2130969432, 2130969469, 2130969477, 2130969514,
                2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969520, 2130969546, 2130969547,
                2130969548};
        q9 = new int[]{16842804, 2130968982, 2130968983};
        // u9 holds 30 entries, including the same six consecutive values from 2130968871 to
        // 2130968876 found in a.
        u9 = new int[]{16842927, 16843072, 2130968716, 2130968789, 2130968790, 2130968871, 2130968872, 2130968873,
                2130968874, 2130968875, 2130968876, 2130969258, 2130969260, 2130969315, 2130969324, 2130969377,
                2130969378, 2130969428, 2130969541, 2130969543, 2130969544, 2130969668, 2130969672, 2130969673,
                2130969674, 2130969675, 2130969676, 2130969677, 2130969679, 2130969680};
        // v9 holds nine entries, seven in the smaller range followed by 2130968655 and 2130969486.
        v9 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968655, 2130969486};
        // w9 holds eleven entries, 16843552 to 16843560 followed by 16843770 and 16843840. The
        // same sequence sits at O2's indexes 1 to 11.
        w9 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840};
        // x9 holds eleven entries. It starts with 16842960, which is also the first entry of S6
        // and C9.
        x9 = new int[]{16842960, 2130968644, 2130968865, 2130968866, 2130968963, 2130969172, 2130969367, 2130969414,
                2130969513, 2130969710, 2130969712};
        // y9 holds five entries. Its last four are consecutive, from 2130969446 to 2130969449.
        y9 = new int[]{2130968868, 2130969446, 2130969447, 2130969448, 2130969449};
        z9 = new int[]{16842752, 16842970, 2130969399, 2130969402, 2130969639};
        // A9 holds three entries, and all three also appear in n3.
        A9 = new int[]{16842964, 2130968655, 2130968656};
        // B9 holds only 16842948, which is also the first entry of Q1, R1, T1, T2 and V5.
        B9 = new int[]{16842948};
        // C9 holds three entries and is the last array the static block builds. Its last two
        // values, 16842994 and 16842995, are consecutive.
        C9 = new int[]{16842960, 16842994, 16842995};
    }
}
