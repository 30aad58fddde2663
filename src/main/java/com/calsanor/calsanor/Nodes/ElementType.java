/*
 * Element types, starting with the MathML presentation element names from Math through Maction and
 * Entity, followed by a long run of further M-prefixed kinds such as Msin, Mintegrate, Mmatdet and
 * Mpolyvar, and ending with UNKNOWN. Constants get ordinals in declaration order, so inserting one
 * in the middle shifts the ordinal of every later constant for any code that stores or compares
 * ordinals.
 */
package com.calsanor.calsanor.Nodes;

public enum ElementType {
    Math, Mi, Mn, Mo, Mtext, Mspace, Ms, Mglyph, Mfrac, Msqrt, Mroot, Mrow,
    Mfenced, Mpadded, Mstyle, Mphantom, Merror, Menclose, Msup, Msub, Msubsup,
    Mover, Munder, Munderover, Mmultiscripts, Mprescripts, Mnone, Mtable,Mtr,
    Mtd, Mlabeledtr, Maligngroup, Malignmark,   Maction,   Entity,   Msin,
	Mcos,      Mtan,  Mcot,  Msec, Mcsc,   Marcsin, Marccos, Marctan, Marccot,
	Marcsec,   Marccsc,   Msinh,   Mcosh,  Mtanh,   Mcoth,   Msech,   Mcsch,
	Marsinh,   Marcosh,  Martanh,   Marcoth,   Marsech,    Marcsch,   Mln,
	Mlog2,     Mlog10,  Mpow,  Msum, Mproduct,   Mgamma,     Mzeta,   Mmatrix,
	Mmatdet,   Mmatdot, Mmatcross, Mmatinv, Mmatlu, Mmatqr, Mmatt, Mmatadju,
	Mmatdiag,  Mmatrank, Mmateigval, Mmateigvec, Mconst, Mfunc, Mlimit, Mlimitp,
	Mlimitm,   Mintegrate, Mintegrate2,  Mdiff, Mdiff2, Mdiffp,  Mseries, Mpolyvar,
	Mpolycoll, Mpolyfact,  Mpolyexpa, Mpolyrats, Mpolysimp, Mpolysubs, Mpolylcm,
	Mpolygcd,  Mequ2,      Mequslv, Mode,    Mpde,        Morder,    Mcomxre,
	Mcomxim,   Mcomxabs,   Mcomxconj, Mbinomial, Mcompleset, Mgf1, Mgf2, Mgf3, Mgfvpara,
	UNKNOWN
}
