package de.prinonex.tuningapp;

/**
 * Keys of the settings SPCredentials stores. The first letter tells the stored type: b a bool,
 * s a string, a a JSON array kept as a string, i an int.
 */
public enum SPCredentialKey {
    bSTARTBTLE,
    bDEMOMODE,
    sPASSWORD,
    sDEVICEADDRESS,
    aSAVEARRAY,
    sLASTMODE,
    aLASTINDIVIDUALMODE,
    iLASTINDIVIDUALINDEX,
    bLASTSAFETY,
    bLASTTHEFT,
    bLASTVALET,
    iLASTVALETVALUE,
    iLASTSAFETYVALUE
}
