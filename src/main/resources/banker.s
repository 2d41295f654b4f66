say 商人|UI币的事情可以问我。
coins
