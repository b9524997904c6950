package app.core.store.internal.util.cache;

import com.google.firebase.u7c72u9f98u8c9cu7c3eu77e1u77e1.u7c72u9f98.u7c72u9f47u9c45u8836u8836u9f47u7229u9f98_2;
import com.google.firebase.u7c72u9f98u8c9cu7c3eu77e1u77e1.u7c72u9f98.u7c72u9f47u9f15_2;

/**
 * Hands a fixed list of model classes and their adapters to a registry. The class is final and its
 * only constructor is private, so INSTANCE is the only object there will ever be. It keeps no
 * fields and stores nothing about the registry it is given, so this one instance can serve any
 * number of registries and repeated calls. INSTANCE is declared with the interface type, so
 * callers reach it only through that interface.
 */
public final class ModuleRegistrar implements u7c72u9f47u9c45u8836u8836u9f47u7229u9f98_2 {
    /**
     * A singleton instance of this class.
     */
    public static final u7c72u9f47u9c45u8836u8836u9f47u7229u9f98_2 INSTANCE = new ModuleRegistrar();

    /**
     * Private constructor to enforce usage as a singleton.
     */
    private ModuleRegistrar() {
    }

    /**
     * Registers each model class together with its adapter instance.
     *
     * @param registry The registry into which the adapters are registered.
     */
    @Override
    public final void 籲齇鱅蠶蠶齇爩龘(final u7c72u9f47u9f15_2 registry) {
        // @formatter:off
        registry.籲齇鱅蠶蠶齇爩龘(FirstModel.class, FirstModelAdapter.INSTANCE);
        // Each model class is passed together with the adapter named after it, one call per line,
        // in list order. No call is conditional, so every pair is always passed. If any call
        // throws, the pairs above it have already gone to the registry and the pairs below it
        // never do. A null registry fails with a NullPointerException on the very first call,
        // before any pair is passed.
        registry.籲齇鱅蠶蠶齇爩龘(SecondModel.class, SecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirdModel.class, ThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FourthModel.class, FourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FifthModel.class, FifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixthModel.class, SixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventhModel.class, SeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EighthModel.class, EighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinthModel.class, NinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TenthModel.class, TenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EleventhModel.class, EleventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwelfthModel.class, TwelfthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirteenthModel.class, ThirteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FourteenthModel.class, FourteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FifteenthModel.class, FifteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixteenthModel.class, SixteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventeenthModel.class, SeventeenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EighteenthModel.class, EighteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NineteenthModel.class, NineteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentiethModel.class, TwentiethModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentyFirstModel.class, TwentyFirstModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentySecondModel.class, TwentySecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentyThirdModel.class, TwentyThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentyFourthModel.class, TwentyFourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentyFifthModel.class, TwentyFifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentySixthModel.class, TwentySixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentySeventhModel.class, TwentySeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentyEighthModel.class, TwentyEighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(TwentyNinthModel.class, TwentyNinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtiethModel.class, ThirtiethModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtyFirstModel.class, ThirtyFirstModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtySecondModel.class, ThirtySecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtyThirdModel.class, ThirtyThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtyFourthModel.class, ThirtyFourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtyFifthModel.class, ThirtyFifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtySixthModel.class, ThirtySixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtySeventhModel.class, ThirtySeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtyEighthModel.class, ThirtyEighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(ThirtyNinthModel.class, ThirtyNinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortiethModel.class, FortiethModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortyFirstModel.class, FortyFirstModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortySecondModel.class, FortySecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortyThirdModel.class, FortyThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortyFourthModel.class, FortyFourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortyFifthModel.class, FortyFifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortySixthModel.class, FortySixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortySeventhModel.class, FortySeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortyEighthModel.class, FortyEighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FortyNinthModel.class, FortyNinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftiethModel.class, FiftiethModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftyFirstModel.class, FiftyFirstModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftySecondModel.class, FiftySecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftyThirdModel.class, FiftyThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftyFourthModel.class, FiftyFourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftyFifthModel.class, FiftyFifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftySixthModel.class, FiftySixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftySeventhModel.class, FiftySeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftyEighthModel.class, FiftyEighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(FiftyNinthModel.class, FiftyNinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtiethModel.class, SixtiethModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtyFirstModel.class, SixtyFirstModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtySecondModel.class, SixtySecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtyThirdModel.class, SixtyThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtyFourthModel.class, SixtyFourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtyFifthModel.class, SixtyFifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtySixthModel.class, SixtySixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtySeventhModel.class, SixtySeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtyEighthModel.class, SixtyEighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SixtyNinthModel.class, SixtyNinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventiethModel.class, SeventiethModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventyFirstModel.class, SeventyFirstModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventySecondModel.class, SeventySecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventyThirdModel.class, SeventyThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventyFourthModel.class, SeventyFourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventyFifthModel.class, SeventyFifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventySixthModel.class, SeventySixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventySeventhModel.class, SeventySeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventyEighthModel.class, SeventyEighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(SeventyNinthModel.class, SeventyNinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightiethModel.class, EightiethModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightyFirstModel.class, EightyFirstModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightySecondModel.class, EightySecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightyThirdModel.class, EightyThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightyFourthModel.class, EightyFourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightyFifthModel.class, EightyFifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightySixthModel.class, EightySixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightySeventhModel.class, EightySeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightyEighthModel.class, EightyEighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(EightyNinthModel.class, EightyNinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetiethModel.class, NinetiethModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetyFirstModel.class, NinetyFirstModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetySecondModel.class, NinetySecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetyThirdModel.class, NinetyThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetyFourthModel.class, NinetyFourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetyFifthModel.class, NinetyFifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetySixthModel.class, NinetySixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetySeventhModel.class, NinetySeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetyEighthModel.class, NinetyEighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(NinetyNinthModel.class, NinetyNinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredthModel.class, OneHundredthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredFirstModel.class, OneHundredFirstModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredSecondModel.class, OneHundredSecondModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredThirdModel.class, OneHundredThirdModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredFourthModel.class, OneHundredFourthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredFifthModel.class, OneHundredFifthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredSixthModel.class, OneHundredSixthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredSeventhModel.class, OneHundredSeventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredEighthModel.class, OneHundredEighthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredNinthModel.class, OneHundredNinthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredTenthModel.class, OneHundredTenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredEleventhModel.class, OneHundredEleventhModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredTwelfthModel.class, OneHundredTwelfthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredThirteenthModel.class, OneHundredThirteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredFourteenthModel.class, OneHundredFourteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredFifteenthModel.class, OneHundredFifteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredSixteenthModel.class, OneHundredSixteenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredSeventeenthModel.class, OneHundredSeventeenthModelAdapter.INSTANCE);
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredEighteenthModel.class, OneHundredEighteenthModelAdapter.INSTANCE);
        // This is the last of 119 pairs, running from FirstModel to OneHundredNineteenthModel. A
        // new model needs its own line, with its class and its adapter's INSTANCE. The formatter
        // markers around the list keep each pair on a single line.
        registry.籲齇鱅蠶蠶齇爩龘(OneHundredNineteenthModel.class, OneHundredNineteenthModelAdapter.INSTANCE);
        // @formatter:on
    }
}
