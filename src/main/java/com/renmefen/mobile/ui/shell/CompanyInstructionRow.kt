package com.renmefen.mobile.ui.shell

// Instruction de portée société et, si elle est chargée, l'instruction qui
// la remplace (null sinon).
data class CompanyInstructionRow(
    val item: InstructionDto,
    val replacedBy: InstructionDto?,
)
