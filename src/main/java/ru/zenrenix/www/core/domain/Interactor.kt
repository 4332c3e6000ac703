package ru.zenrenix.www.core.domain

import io.reactivex.Observable

/**
 * [Interactor] определяет основные методы для конкретного "фрагмента" бизнес логики.
 *
 * @param S тип состояния, под которое мы оборачиваем модель данных объекта. Например, для класса
 * Order: type State = Resource<Order?>
 *
 * @property state -- сохранённое состояние.
 */
interface Interactor<S> {
    /**
     * Nullable, so callers must handle having no saved state.
     */
    val state: S?
    fun observeState(): Observable<S>
    fun updateState(state: S)
}
