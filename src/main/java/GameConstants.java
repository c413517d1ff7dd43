/*
 * 游戏常量类
 * 包含游戏中使用的各种常量值，主要用于定义状态码和配置参数。
 */
public class GameConstants {
	/**
	 * All of these are compile-time constants, so every class using one copies its value when
	 * compiled; changing a value means recompiling each user.
	 */
	public static final int CONST_1 = 4;
	public static final int CONST_2 = 25;
	public static final int CONST_3 = 2000;
	public static final int CONST_4 = 1000;
	public static final int CONST_5 = 500;
	/**
	 * CONST_6 to CONST_9 hold 0, 2, -1 and 1; CONST_8 is the only negative value in the class.
	 */
	public static final int CONST_6 = 0;
	public static final int CONST_7 = 2;
	public static final int CONST_8 = -1;
	public static final int CONST_9 = 1;
	/**
	 * The value 0 appears under nine names (CONST_6, 10, 19, 26, 28, 113, 121, 202 and 217), and
	 * other small values repeat the same way, so equal values alone do not tie two constants
	 * together.
	 */
	public static final int CONST_10 = 0;
	public static final int CONST_11 = 1;
	public static final int CONST_12 = 2;
	public static final int CONST_13 = 3;
	/**
	 * CONST_14 to CONST_16 hold 1 to 3, and CONST_19 to CONST_25 below hold 0 to 6.
	 */
	public static final int CONST_14 = 1;
	public static final int CONST_15 = 2;
	public static final int CONST_16 = 3;
	public static final int CONST_17 = 50;
	public static final int CONST_18 = 30;
	public static final int CONST_19 = 0;
	public static final int CONST_20 = 1;
	public static final int CONST_21 = 2;
	public static final int CONST_22 = 3;
	public static final int CONST_23 = 4;
	public static final int CONST_24 = 5;
	public static final int CONST_25 = 6;
	public static final int CONST_26 = 0;
	public static final int CONST_27 = 1;
	/**
	 * CONST_28 to CONST_43 run without gaps from 0 to 15.
	 */
	public static final int CONST_28 = 0;
	public static final int CONST_29 = 1;
	public static final int CONST_30 = 2;
	public static final int CONST_31 = 3;
	public static final int CONST_32 = 4;
	public static final int CONST_33 = 5;
	public static final int CONST_34 = 6;
	public static final int CONST_35 = 7;
	public static final int CONST_36 = 8;
	public static final int CONST_37 = 9;
	public static final int CONST_38 = 10;
	public static final int CONST_39 = 11;
	public static final int CONST_40 = 12;
	public static final int CONST_41 = 13;
	public static final int CONST_42 = 14;
	public static final int CONST_43 = 15;
	/**
	 * From CONST_44 to CONST_110 the values rise strictly from 20 to 93, skipping 23, 27, 29, 63,
	 * 64, 81 and 83, so the order of names matches the order of values in this run.
	 */
	public static final int CONST_44 = 20;
	public static final int CONST_45 = 21;
	public static final int CONST_46 = 22;
	public static final int CONST_47 = 24;
	public static final int CONST_48 = 25;
	public static final int CONST_49 = 26;
	public static final int CONST_50 = 28;
	public static final int CONST_51 = 30;
	public static final int CONST_52 = 31;
	public static final int CONST_53 = 32;
	public static final int CONST_54 = 33;
	public static final int CONST_55 = 34;
	public static final int CONST_56 = 35;
	public static final int CONST_57 = 36;
	public static final int CONST_58 = 37;
	public static final int CONST_59 = 38;
	public static final int CONST_60 = 39;
	public static final int CONST_61 = 40;
	public static final int CONST_62 = 41;
	public static final int CONST_63 = 42;
	public static final int CONST_64 = 43;
	public static final int CONST_65 = 44;
	public static final int CONST_66 = 45;
	public static final int CONST_67 = 46;
	public static final int CONST_68 = 47;
	public static final int CONST_69 = 48;
	public static final int CONST_70 = 49;
	public static final int CONST_71 = 50;
	public static final int CONST_72 = 51;
	public static final int CONST_73 = 52;
	public static final int CONST_74 = 53;
	public static final int CONST_75 = 54;
	public static final int CONST_76 = 55;
	public static final int CONST_77 = 56;
	public static final int CONST_78 = 57;
	public static final int CONST_79 = 58;
	public static final int CONST_80 = 59;
	public static final int CONST_81 = 60;
	public static final int CONST_82 = 61;
	public static final int CONST_83 = 62;
	public static final int CONST_84 = 65;
	public static final int CONST_85 = 66;
	public static final int CONST_86 = 67;
	public static final int CONST_87 = 68;
	public static final int CONST_88 = 69;
	public static final int CONST_89 = 70;
	public static final int CONST_90 = 71;
	public static final int CONST_91 = 72;
	public static final int CONST_92 = 73;
	public static final int CONST_93 = 74;
	public static final int CONST_94 = 75;
	public static final int CONST_95 = 76;
	public static final int CONST_96 = 77;
	public static final int CONST_97 = 78;
	public static final int CONST_98 = 79;
	public static final int CONST_99 = 80;
	public static final int CONST_100 = 82;
	public static final int CONST_101 = 84;
	public static final int CONST_102 = 85;
	public static final int CONST_103 = 86;
	public static final int CONST_104 = 87;
	public static final int CONST_105 = 88;
	public static final int CONST_106 = 89;
	public static final int CONST_107 = 90;
	public static final int CONST_108 = 91;
	public static final int CONST_109 = 92;
	public static final int CONST_110 = 93;
	/**
	 * CONST_111 to CONST_116 hold 2, 4, 0, 9, 10 and 11, and CONST_117 to CONST_120 below hold 1
	 * to 4.
	 */
	public static final int CONST_111 = 2;
	public static final int CONST_112 = 4;
	public static final int CONST_113 = 0;
	public static final int CONST_114 = 9;
	public static final int CONST_115 = 10;
	public static final int CONST_116 = 11;
	public static final int CONST_117 = 1;
	public static final int CONST_118 = 2;
	public static final int CONST_119 = 3;
	public static final int CONST_120 = 4;
	/**
	 * From CONST_121 the values mostly rise, but not always with the name: CONST_142 is 99 between
	 * 21 and 22, CONST_148 is 29 before CONST_149 at 28, and CONST_174 to CONST_177 hold 200 to
	 * 203 between 84 and 85.
	 */
	public static final int CONST_121 = 0;
	public static final int CONST_122 = 1;
	public static final int CONST_123 = 2;
	public static final int CONST_124 = 3;
	public static final int CONST_125 = 4;
	public static final int CONST_126 = 5;
	public static final int CONST_127 = 6;
	public static final int CONST_128 = 7;
	public static final int CONST_129 = 8;
	public static final int CONST_130 = 9;
	public static final int CONST_131 = 10;
	public static final int CONST_132 = 11;
	public static final int CONST_133 = 12;
	public static final int CONST_134 = 13;
	public static final int CONST_135 = 15;
	public static final int CONST_136 = 16;
	public static final int CONST_137 = 17;
	public static final int CONST_138 = 18;
	public static final int CONST_139 = 19;
	public static final int CONST_140 = 20;
	public static final int CONST_141 = 21;
	public static final int CONST_142 = 99;
	public static final int CONST_143 = 22;
	public static final int CONST_144 = 23;
	public static final int CONST_145 = 24;
	public static final int CONST_146 = 26;
	public static final int CONST_147 = 27;
	public static final int CONST_148 = 29;
	public static final int CONST_149 = 28;
	public static final int CONST_150 = 30;
	public static final int CONST_151 = 31;
	public static final int CONST_152 = 32;
	public static final int CONST_153 = 33;
	public static final int CONST_154 = 34;
	public static final int CONST_155 = 35;
	public static final int CONST_156 = 36;
	public static final int CONST_157 = 37;
	public static final int CONST_158 = 38;
	public static final int CONST_159 = 39;
	public static final int CONST_160 = 41;
	public static final int CONST_161 = 42;
	public static final int CONST_162 = 71;
	public static final int CONST_163 = 72;
	public static final int CONST_164 = 74;
	public static final int CONST_165 = 75;
	public static final int CONST_166 = 77;
	public static final int CONST_167 = 78;
	public static final int CONST_168 = 79;
	public static final int CONST_169 = 80;
	public static final int CONST_170 = 81;
	public static final int CONST_171 = 82;
	public static final int CONST_172 = 83;
	public static final int CONST_173 = 84;
	public static final int CONST_174 = 200;
	public static final int CONST_175 = 201;
	public static final int CONST_176 = 202;
	public static final int CONST_177 = 203;
	public static final int CONST_178 = 85;
	public static final int CONST_179 = 86;
	public static final int CONST_180 = 88;
	public static final int CONST_181 = 91;
	public static final int CONST_182 = 92;
	public static final int CONST_183 = 93;
	public static final int CONST_184 = 94;
	public static final int CONST_185 = 95;
	public static final int CONST_186 = 96;
	public static final int CONST_187 = 97;
	public static final int CONST_188 = 98;
	public static final int CONST_189 = 101;
	public static final int CONST_190 = 102;
	public static final int CONST_191 = 103;
	public static final int CONST_192 = 104;
	public static final int CONST_193 = 105;
	public static final int CONST_194 = 106;
	public static final int CONST_195 = 107;
	public static final int CONST_196 = 108;
	public static final int CONST_197 = 109;
	public static final int CONST_198 = 110;
	/**
	 * CONST_199 holds 108, the same value as CONST_196, so a single switch cannot use both as case
	 * labels, because equal case constants do not compile.
	 */
	public static final int CONST_199 = 108;
	public static final int CONST_200 = 111;
	public static final int CONST_201 = 112;
	public static final int CONST_202 = 0;
	public static final int CONST_203 = 1;
	public static final int CONST_204 = 16;
	/**
	 * CONST_205 to CONST_216 cover each of 1 to 12 once, with 3 placed at CONST_215 after 11.
	 */
	public static final int CONST_205 = 1;
	public static final int CONST_206 = 2;
	public static final int CONST_207 = 4;
	public static final int CONST_208 = 5;
	public static final int CONST_209 = 6;
	public static final int CONST_210 = 7;
	public static final int CONST_211 = 8;
	public static final int CONST_212 = 9;
	public static final int CONST_213 = 10;
	public static final int CONST_214 = 11;
	public static final int CONST_215 = 3;
	public static final int CONST_216 = 12;
	/**
	 * CONST_217 and CONST_218 hold 0 and 20.
	 */
	public static final int CONST_217 = 0;
	public static final int CONST_218 = 20;
}
