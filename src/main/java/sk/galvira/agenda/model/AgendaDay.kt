package sk.galvira.agenda.model

import java.time.LocalDate

/** Jeden deň v agende s už vyrátanými riadkami. */
data class AgendaDay(
    val date: LocalDate,
    val rows: List<AgendaRow>,
)
